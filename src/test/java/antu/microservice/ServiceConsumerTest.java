/*
 * Checks how the consumer reaches a provider and how its load balancer picks an instance. The
 * first test starts the application with a simple-discovery instance of service "demo" that points
 * back at its own port, so the consumer's calls land on the EchoProvider controller declared here.
 * It then switches the consumer's mode field to run the same call in each mode. The second test
 * builds balancers over fixed host lists through `balancer` and reads each choice through `pick`,
 * first without and then with the debug system properties.
 */
package antu.microservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import antu.Application;
import antu.Stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.loadbalancer.support.ServiceInstanceListSuppliers;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

class ServiceConsumerTest {
	/**
	 * Provider class name the consumer is asked to call; the router setting in `start` maps its
	 * package prefix to the service "demo".
	 */
	static final String DEMO = "antu.demo.provider.echo.EchoProvider";
	static ConfigurableApplicationContext context;

	/**
	 * Served by the test application itself; each path is "/echo/EchoProvider/" plus the method
	 * name the consumer passes.
	 */
	@RestController
	public static class EchoProvider {
		@PostMapping("/echo/EchoProvider/join")
		public ResponseBase join(String a, String b) {
			return ResponseBase.success(a + "|" + b);
		}

		@PostMapping("/echo/EchoProvider/fail")
		public ResponseEntity<String> fail(String text) {
			// Header values must be plain ASCII, so the message is URL-encoded; the consumer turns
			// this 500 into status -1 with the decoded message, as checked below.
			return ResponseEntity.status(500).header("msiMsg", URLEncoder.encode(text, StandardCharsets.UTF_8)).build();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		Stubs.atp();
		int port = Stubs.freePort();
		// Server and discovered instance share one port, so a remote call loops back into this
		// context. The preferred network sets the address the balancer treats as local in the
		// debug test.
		context = SpringApplication.run(Application.class, "--server.port=" + port,
				"--spring.application.router=antu.atp.provider:atp,antu.demo.provider:demo",
				"--spring.cloud.discovery.client.simple.instances.demo[0].uri=http://127.0.0.1:" + port,
				"--spring.cloud.inetutils.preferred-networks=198.51.100.7");
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void callsTheProviderInEachMode() {
		ServiceConsumer consumer = ServiceConsumer.getInstance();
		ResponseBase joined = consumer.callProvider(DEMO, "join", "a", "b");
		// Status 0 with the provider's joined result means the remote call succeeded.
		assertEquals("0|a|b", joined.getStatus() + "|" + joined.getResult());
		ResponseBase failed = consumer.callProvider(DEMO, "fail", "出错 了");
		assertEquals("-1|出错 了", failed.getStatus() + "|" + failed.getMessage());
		// Service "demo" gets the project's balancer rather than the default one.
		assertInstanceOf(SpringCloudBalancer.class, context.getBean(LoadBalancerClientFactory.class).getInstance("demo"));
		// The consumer is a shared instance, so setting this field changes the mode for every
		// later call; "local" must still give the provider's result.
		consumer.callProviderModel = "local";
		assertEquals("c|d", consumer.callProvider(DEMO, "join", "c", "d").getResult());
		consumer.callProviderModel = "dubbo";
		// No Dubbo provider runs here, so this mode answers with status -1 instead of throwing.
		assertEquals("-1", consumer.callProvider(DEMO, "join").getStatus());
		consumer.callProviderModel = "other";
		assertEquals("微服务提供者模式未定义", consumer.callProvider(DEMO, "join").getMessage());
	}

	static String pick(SpringCloudBalancer balancer) {
		// `choose` returns a reactive result; `block` waits for it, and the "proxy " prefix shows
		// when the chosen instance came back wrapped.
		ServiceInstance chosen = balancer.choose().block().getServer();
		return (chosen instanceof ProxyServiceInstance ? "proxy " : "") + chosen.getHost();
	}

	static SpringCloudBalancer balancer(String... hosts) {
		// Each host doubles as the instance id; all share service id "x", port 80 and no TLS.
		ServiceInstance[] list = Arrays.stream(hosts).map(h -> new DefaultServiceInstance(h, "x", h, 80, false)).toArray(ServiceInstance[]::new);
		return new SpringCloudBalancer(ServiceInstanceListSuppliers.toProvider("x", list), "x");
	}

	@Test
	void debugPrefersLocalThenPriorThenSameSubnet() {
		SpringCloudBalancer plain = balancer("198.0.0.1", "203.0.113.9");
		// Without debug settings, two choices in a row over two hosts differ, so the balancer
		// rotates instead of staying on one host.
		assertNotEquals(pick(plain), pick(plain));
		assertEquals("proxy localhost", pick(balancer("localhost"))); // a host name with no dot
		System.setProperty("system.debug.enable", "true");
		System.setProperty("system.debug.priorIp", "203.0.113");
		// With debug on, the host equal to the local address wins even though another host matches
		// the prior prefix.
		assertEquals("198.51.100.7", pick(balancer("198.0.0.1", "203.0.113.9", "198.51.100.7", "192.0.2.50")));
		// With no local host in the list, the host that starts with the prior prefix wins and
		// comes back wrapped as a proxy instance.
		assertEquals("proxy 203.0.113.9", pick(balancer("198.0.0.1", "203.0.113.9", "192.0.2.50")));
		// With neither a local nor a prior host, the pick is the host that shares the local
		// address's leading part, not the first in the list.
		assertEquals("198.0.0.1", pick(balancer("192.0.2.50", "198.0.0.1", "192.0.2.51")));
	}
}
