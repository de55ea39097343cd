/*
 * Starts the Spring Boot application and, as its MVC configurer, adds an argument resolver that
 * lets handler parameters be passed by position. It also exports the standard WebSocket endpoints.
 */
package antu;

import antu.microservice.CustomArgumentResolver;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * 服务启动类
 */
@SpringBootApplication
public class Application implements WebMvcConfigurer {
	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

	/**
	 * 发布@ServerEndpoint注解的WebSocket
	 */
	@Bean
	public ServerEndpointExporter serverEndpointExporter() {
		return new ServerEndpointExporter();
	}

	/**
	 * 支持按参数序号(1,2,3...)传参
	 */
	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
		// Spring MVC consults resolvers added here after its built-in annotation-based and
		// type-based resolvers.
		resolvers.add(new CustomArgumentResolver());
	}
}
