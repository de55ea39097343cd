/*
 * Microservice client that turns a provider name and method into a URL and posts form data to it.
 * The transport depends on system.consumerModel. "springcloud" goes through a load-balanced
 * RestTemplate, "local" posts to this server's own port, and "dubbo" or any other value yields a
 * failed ResponseBase. The varargs overloads put arguments under keys "1", "2", … so they match
 * the positional lookup in CustomArgumentResolver. Transport and decoding errors are caught and
 * turned into ResponseBase.fail results rather than thrown.
 */
package antu.microservice;

import antu.SpringBootSettings;
import antu.SpringUtil;
import antu.log.AtLogManager;
import antu.tools.HttpRequestHelper;

import com.alibaba.fastjson.JSON;

import java.net.URLDecoder;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/**
 * 微服务消费者<br>
 * spring cloud 项目 <br>
 */
@Component
public class ServiceConsumer {
	/**
	 * Defaults to "springcloud" when the property is absent.
	 */
	@Value("${system.consumerModel:springcloud}")
	String callProviderModel;
	
	private ServiceConsumer() { }
	
	public static ServiceConsumer getInstance() {
		// The instance comes from the Spring context, so the injected mode is set; the private
		// constructor is not meant for direct use.
		return SpringUtil.getBean(ServiceConsumer.class);
	}
	
	/**
	 * @param provider
	 * @param method
	 * @param args
	 * @param other <b>Deprecated</b>
	 * @return
	 */
	@Deprecated
	public ResponseBase callProvider(String provider, String method, String[] args, String other) {
		return callProvider(provider, method, args);
	}
	
	/**
	 * @param provider
	 * @param method
	 * @param args
	 * @return
	 */
	@Deprecated
	public ResponseBase callProvider(String provider, String method, String... args) {
		LinkedMultiValueMap<String, Object> parameterMap = new LinkedMultiValueMap<String, Object>();
		if (args != null) {
			// Keys start at 1, e.g. args {"a","b"} become 1=a and 2=b.
			for (int i = 1; i <= args.length; i++) {
				parameterMap.add(i + "", args[i - 1]);
			}
		}
		return callProvider(provider, method, parameterMap);
	}
	
	/**
	 * @param provider
	 * @param method
	 * @param args
	 * @return
	 */
	@Deprecated
	public ResponseBase doCallProvider(String provider, String method, String... args) {
		return callProvider(provider, method, args);
	}
	
	public ResponseBase callProvider(String provider, String method, LinkedMultiValueMap<String, Object> parameterMap) {
		// Null headers mean the Content-Type override below is skipped.
		return callProvider(provider, method, null, parameterMap);
	}
	
	/** 
	 * 创建服务请求URL<br>
	 * 服务提供者只能spring cloud
	 * @param provider 支持前缀;处理,.提供者简写
	 * @param method
	 * @return
	 */
	public String createPostUrl(String provider, String method) {
		return createPostUrl(provider, method, false);
	}
	
	/** 
	 * 创建服务请求URL<br>
	 * 服务提供者只能spring cloud
	 * @param provider 支持前缀;处理,.提供者简写
	 * @param method
	 * @param localModel
	 * @return
	 */
	public String createPostUrl(String provider, String method, boolean localModel)
	{
		String appName = "";
		// For a name such as "x.provider.user.info", appName becomes "x.provider" and method
		// becomes "user/info/" + method. A name already ending in ".provider" is used as is.
		if (provider.toLowerCase().endsWith(".provider")) {
			appName = provider;
		} else {
			appName = provider.substring(0, provider.indexOf("provider.") + 8);
			String mapping = provider.substring(provider.indexOf("provider.") + 9).replaceAll("\\.", "/");
			method = mapping + "/" + method;
		}
		
		if (localModel)
		{
			// Local mode ignores the application name and targets this server's own port.
			return "http://localhost:" + SpringBootSettings.getValue("server.port") + "/" + method;
		}

		// The router setting is a comma list of from:to pairs. The first pair whose "from" equals
		// appName replaces the host, e.g. "x.provider:y.provider".
		String appRouter = SpringBootSettings.getValue("spring.application.router");
		if (appRouter != null && !appRouter.equals("")) {
			String[] arrRouter = appRouter.split(",");
			for(String router : arrRouter) {
				String[] replace = router.split(":");
				if (appName.equals(replace[0])) {
					appName = replace[1];
					break;
				}
			}
		}
		return "http://" + appName + "/" + method;
	}
	
	/**
	 * 请求提供者
	 * @param provider
	 * @param method
	 * @param headers
	 * @param parameterMap
	 * @return
	 */
	public ResponseBase callProvider(String provider, String method, HttpHeaders headers, LinkedMultiValueMap<String, Object> parameterMap)
	{
		ResponseBase responseBase = new ResponseBase();

		// Any caller-set Content-Type is replaced so the body is always sent as form-encoded.
		if (headers != null) {
			headers.remove("Content-Type");
			headers.add("Content-Type", "application/x-www-form-urlencoded");
		}
		
		if ("springcloud".equals(callProviderModel)) {
			// The host part of this URL is a service name, which the load-balanced RestTemplate
			// resolves to an instance.
			responseBase = SpringUtil.getBean(SpringCloudConsumer.class).callProvider(createPostUrl(provider, method), headers, parameterMap);
		} else if ("dubbo".equals(callProviderModel)) {
			responseBase.setStatus("-1");
			responseBase.setMessage("6.0版本开始,dubbo已被弃用,请修改微服务提供者模式为springcloud");
		} else if ("local".equals(callProviderModel)) {
			responseBase = SpringUtil.getBean(LocalConsumer.class).callProvider(createPostUrl(provider, method, true), headers, parameterMap);
		} else {
			responseBase.setStatus("-1");
			responseBase.setMessage("微服务提供者模式未定义");
		}
		return responseBase;
	}

	/**
	 * spring cloud 调用提供者<br>
	 *
	 */
	@Component
	@LoadBalancerClients(defaultConfiguration = AtSpringLoadBalancerConfiguration.class)
	public static class SpringCloudConsumer {
		@Resource(name = "restCloud")
		public RestTemplate restTemplate;
	
		@LoadBalanced
		@Bean
		public RestTemplate restCloud() {
			return new RestTemplate();
		}
	
		/**
		 * spring cloud 调用提供者<br>
		 * 
		 * @param url
		 * @param headers
		 * @param parameterMap
		 * @return
		 */
		public ResponseBase callProvider(String url, HttpHeaders headers, LinkedMultiValueMap<String, Object> parameterMap)
		{
			ResponseBase data;
			try {
				data = restTemplate.postForObject(
								url, 
								new HttpEntity<LinkedMultiValueMap<String, Object>>(parameterMap, headers), 
								ResponseBase.class);
				return data;
			} catch (RestClientResponseException e) {
				// Case where the provider sent an error message in the msiMsg header. It is
				// URL-decoded as UTF-8 and returned as the failure text.
				if (e.getResponseHeaders().get("msiMsg") != null) {
					try {
						if ("true".equals(SpringBootSettings.getValue("system.debug.enable"))) {
							String errMsg = "调用springcloud微服务[" + url + "]失败!" + e.getResponseHeaders().get("msiMsg").toString();
							AtLogManager.getInstance().consoleError("[错误][错误][错误]" + errMsg);
						}
						return ResponseBase.fail(URLDecoder.decode(e.getResponseHeaders().getFirst("msiMsg"), "UTF-8"));
					} catch(Exception e1) {
						if ("true".equals(SpringBootSettings.getValue("system.debug.enable"))) {
							AtLogManager.getInstance().consoleError("[错误][错误][错误]url解码错误!" + e.getResponseHeaders().get("msiMsg").toString());
						}
					}
				} 
				// Reached when there is no msiMsg header or decoding it threw. The raw HTTP
				// exception message is used instead.
				return ResponseBase.fail(e.getMessage());
			} catch (Exception ex) {
				String errMsg = "调用springcloud微服务[" + url + "]失败!" + ex.getMessage();
				if ("true".equals(SpringBootSettings.getValue("system.debug.enable"))) {
					AtLogManager.getInstance().consoleError(errMsg);
				}
				return ResponseBase.fail(errMsg);
			}
		}
	}

	
	/**
	 * 本地=local(方法签名输ip为localhost)<br>
	 * 
	 *
	 */
	@Component
	public static class LocalConsumer {
		/**
		 * 本地=local(方法签名输ip为localhost)<br>
		 * 
		 * @param path 请求地址
		 * @param headers
		 * @param parametersMap
		 * @return
		 */
		public ResponseBase callProvider(String path, HttpHeaders headers, LinkedMultiValueMap<String, Object> parametersMap) {
	        ResponseBase responseBase = null;
	        try {
				// A fresh HttpHeaders is created so the accept header can be added when the caller
				// passed none.
				if (headers == null) {
					headers = new HttpHeaders();
				}
				// 获取json
		        headers.add("accept", "application/json, text/javascript, */*; q=0.01");
		        String body = HttpRequestHelper.getInstance().sendHttp(path, HttpMethod.POST, parametersMap, headers);
		        // The response body must be JSON matching ResponseBase; a parse error lands in the
		        // catch below.
		        responseBase = JSON.parseObject(body, ResponseBase.class);
	        } catch (Exception ex) {
				String errMsg = "调用本地服务[" + path + "]失败!" + ex.getMessage();
				if ("true".equals(SpringBootSettings.getValue("system.debug.enable"))) {
					AtLogManager.getInstance().consoleError(errMsg);
				}
				ex.printStackTrace();
				responseBase = ResponseBase.fail(errMsg);
	        }
	        return responseBase;
	    }
	}
}
