/*
 * Spring Cloud load balancer that picks an instance by round robin, with a debug mode that prefers
 * nearby providers. With system.debug.enable set to "true", it prefers an instance whose host
 * equals this machine's address, then one whose host starts with system.debug.priorIp, then one
 * sharing the first address segment. If none matches, it falls back to round robin. The chosen
 * instance is wrapped in a ProxyServiceInstance when its first segment differs from the local one.
 */
package antu.microservice;

import antu.SpringBootSettings;
import antu.log.AtLogManager;
import antu.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.NoopServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.core.SelectedInstanceCallback;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import reactor.core.publisher.Mono;

/**
 * 轮循负载均衡策略升级<br>
 * 添加调试模式,本地选本地<br>
 * <p>需指定专用配置类</p><pre>
	@LoadBalancerClients(defaultConfiguration = AtSpringLoadBalancerConfiguration.class)
 * </pre>
 *
 */
public class SpringCloudBalancer implements ReactorServiceInstanceLoadBalancer
{
	/**
	 * Resolved once at class load. It uses the preferred-networks setting verbatim if set,
	 * otherwise the detected local IP.
	 */
	private static String localAddr;
    static {
		String preNetworks = SpringBootSettings.getValue("spring.cloud.inetutils.preferred-networks");
		if (preNetworks == null || preNetworks.equals("")) {
			localAddr = Util.getLocalIp();
		} else {
			localAddr = preNetworks;
		}
	}

	final AtomicInteger position;
	
	final String serviceId;
	
	ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;


	public SpringCloudBalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider, String serviceId) {
		// A random seed from 0 to 999 keeps separate balancers from all starting on the same
		// instance.
		this(serviceInstanceListSupplierProvider, serviceId, new Random().nextInt(1000));
	}

	public SpringCloudBalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider, String serviceId, int seedPosition) {
		this.serviceId = serviceId;
		this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
		position = new AtomicInteger(seedPosition);
	}

	@Override
	public Mono<Response<ServiceInstance>> choose(Request request) {
		ServiceInstanceListSupplier supplier = serviceInstanceListSupplierProvider.getIfAvailable(NoopServiceInstanceListSupplier::new);
		return supplier.get(request).next().map(serviceInstances -> {
		  return processInstanceResponse(supplier, serviceInstances);
		});
	}

	private Response<ServiceInstance> processInstanceResponse(ServiceInstanceListSupplier supplier, List<ServiceInstance> serviceInstances) {
		Response<ServiceInstance> serviceInstanceResponse = getInstanceResponse(serviceInstances);
		// The supplier is told the choice only when an instance was found and it supports the
		// callback.
		if (supplier instanceof SelectedInstanceCallback && serviceInstanceResponse.hasServer()) {
		  ((SelectedInstanceCallback) supplier).selectedServiceInstance(serviceInstanceResponse.getServer());
		}
		return serviceInstanceResponse;
	}
	
	private Response<ServiceInstance> getInstanceResponse(List<ServiceInstance> instances) {
		String debug  = SpringBootSettings.getValue("system.debug.enable");
		ServiceInstance selectedInstance = null;
		if (debug != null && debug.equals("true")) {
			AtLogManager.getInstance().consoleWarn("开启调试模式!生产环境请关闭!生产环境请关闭!生产环境请关闭!");
			try {
				ServiceInstance insLocal = null;
				ServiceInstance insPrior = null;
				ServiceInstance insSameSubnet = null;
				ArrayList<String> providers = new ArrayList<String>();
				// The loop keeps going after a match, so for each category the last matching
				// instance in the list wins.
				for (ServiceInstance instance : instances) {
					providers.add(instance.getHost() + ":" + instance.getPort());
					// 本地
					if (instance.getHost().equals(localAddr)) {
						insLocal = instance;
					}
					// 优先
					String priorIp = SpringBootSettings.getValue("system.debug.priorIp");
					if (priorIp != null && instance.getHost().startsWith(priorIp)) {
						insPrior = instance;
					}
					// 同网段
					if (localAddr.split("\\.")[0].equals(instance.getHost().split("\\.")[0])) {
						insSameSubnet = instance;
					}
				}
				
				AtLogManager.getInstance().consoleInfo("开始选择提供者...当前消费者" + localAddr + "--提供者列表:" + providers);
				
				if (insLocal != null) {
					selectedInstance = insLocal;
					AtLogManager.getInstance().consoleInfo("选中本地提供者![" + selectedInstance.getHost() + ":" + selectedInstance.getPort() + "]");
				} else if (insPrior != null) {
					selectedInstance = insPrior;
					AtLogManager.getInstance().consoleWarn("未选中本地提供者!选中优先提供者[" + selectedInstance.getHost() + ":" + selectedInstance.getPort() + "]");
				} else if (insSameSubnet != null) {
					selectedInstance = insSameSubnet;
					AtLogManager.getInstance().consoleWarn("未选中本地和优先提供者!选中同网段提供者[" + selectedInstance.getHost() + ":" + selectedInstance.getPort() + "]");
				} else {
					AtLogManager.getInstance().consoleWarn("未选中优先提供者!开始随机选择...");
				}
			} catch (Exception ex) {
				AtLogManager.getInstance().consoleError("choose失败" + ex.getMessage());
			}
		}
		// Checked after the debug block, which does nothing on an empty list.
		if (instances.isEmpty()) {
			  return new EmptyResponse();
		}
		if (selectedInstance == null) {
			// Ignore the sign bit, this allows pos to loop sequentially from 0 to Integer.MAX_VALUE
			int pos = this.position.incrementAndGet() & Integer.MAX_VALUE;
			selectedInstance = instances.get(pos % instances.size());
		}
		// 同网段用普通instance,否则用代理instance
		String remoteHost = selectedInstance.getHost();
		// Same first-segment rule as above. A different segment means the host is copied into a
		// ProxyServiceInstance.
		if (!localAddr.split("\\.")[0].equals(remoteHost.split("\\.")[0])) {
			ProxyServiceInstance ins = new ProxyServiceInstance();
			ins.setMetadata(selectedInstance.getMetadata());
			ins.setHost(selectedInstance.getHost());
			ins.setPort(selectedInstance.getPort());
			ins.setServiceId(selectedInstance.getServiceId());
			ins.setSecure("https".equals(selectedInstance.getScheme()));
			return new DefaultResponse(ins);
		}
		return new DefaultResponse(selectedInstance);
	}
}
