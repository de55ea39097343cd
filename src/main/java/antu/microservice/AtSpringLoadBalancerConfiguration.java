/*
 * Supplies the load balancer bean inside each per-service child context that Spring Cloud
 * LoadBalancer builds for a client.
 */
package antu.microservice;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.loadbalancer.core.ReactorLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * 负载均衡专用配置类,为每个服务创建SpringCloudBalancer<br>
 * 不加@Configuration,只由@LoadBalancerClients引用
 */
public class AtSpringLoadBalancerConfiguration {
	@Bean
	public ReactorLoadBalancer<ServiceInstance> springCloudBalancer(Environment environment, LoadBalancerClientFactory loadBalancerClientFactory) {
		// PROPERTY_NAME is the property Spring Cloud sets in each child context to that client's
		// name, so each service gets its own SpringCloudBalancer. The instance list supplier is
		// looked up lazily from the same context.
		String serviceId = environment.getProperty(LoadBalancerClientFactory.PROPERTY_NAME);
		return new SpringCloudBalancer(loadBalancerClientFactory.getLazyProvider(serviceId, ServiceInstanceListSupplier.class), serviceId);
	}
}
