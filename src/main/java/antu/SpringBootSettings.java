/*
 * Keeps the Spring Environment in a static field once Spring injects it, so static code can read
 * single properties. It can also flatten every listable property source into one map. Both readers
 * need Spring to have created this component first; until then the field is null.
 */
package antu;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

/**
 * Spring Boot配置读取
 */
@Component
public class SpringBootSettings implements EnvironmentAware {
	private static Environment environment;

	@Override
	public void setEnvironment(Environment env) {
		environment = env;
	}

	public static String getValue(String key) {
		return environment.getProperty(key);
	}

	/**
	 * 所有配置项的新副本，先出现的配置源优先
	 */
	public Map<String, String> getAll() {
		Map<String, String> all = new HashMap<String, String>();
		for (PropertySource<?> source : ((ConfigurableEnvironment) environment).getPropertySources()) {
			// Sources that cannot list their property names are skipped.
			if (source instanceof EnumerablePropertySource) {
				for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
					Object value = source.getProperty(name);
					// putIfAbsent keeps the value from the earliest source in Spring's precedence
					// order, so a command-line server.port=0 wins over one in application
					// properties. Null values are dropped and all other values are turned into
					// strings.
					if (value != null) all.putIfAbsent(name, value.toString());
				}
			}
		}
		return all;
	}
}
