/*
 * Mutable ServiceInstance whose service id, host, port, TLS flag and metadata are filled in
 * through setters. This lets an instance built by hand be returned wherever Spring Cloud expects a
 * ServiceInstance.
 */
package antu.microservice;

import java.net.URI;
import java.util.Map;

import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;

/**
 * 跨网段的提供者实例
 */
public class ProxyServiceInstance implements ServiceInstance {
	private String serviceId;
	private String host;
	private int port;
	private boolean secure;
	private Map<String, String> metadata;

	@Override
	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	@Override
	public URI getUri() {
		return DefaultServiceInstance.getUri(this);
	}

	@Override
	public Map<String, String> getMetadata() {
		// Returns the map exactly as set, or null if setMetadata was never called.
		return metadata;
	}

	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}
}
