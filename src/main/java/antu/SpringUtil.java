/*
 * Stores the ApplicationContext in a static field when Spring creates this component, so classes
 * Spring does not manage can fetch beans by type. Both static getters need that context to be set
 * first.
 */
package antu;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 在非Spring管理的类中获取Bean
 */
@Component
public class SpringUtil implements ApplicationContextAware {
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static <T> T getBean(Class<T> clazz) {
		// Spring throws its own exception when no bean, or more than one bean, matches the type.
		return applicationContext.getBean(clazz);
	}

	public static SpringBootSettings getSpringBootSettings() {
		return getBean(SpringBootSettings.class);
	}
}
