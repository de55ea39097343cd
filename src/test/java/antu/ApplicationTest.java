package antu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import antu.redis.RedisClient;
import antu.runtime.ParmsHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

class ApplicationTest {
	static ConfigurableApplicationContext run(String... args) {
		return SpringApplication.run(Application.class, args);
	}

	@Test
	void atpDownStopsTheStartOnlyWhenForced() throws Exception {
		// parms is static and shared across tests, so it is cleared before checking that a failed
		// load leaves it empty.
		ParmsHandler.parms.clear();
		String down = "--" + Stubs.ATP + "=http://127.0.0.1:" + Stubs.freePort();
		Exception failed = assertThrows(Exception.class, () -> run("--server.port=0", down));
		Throwable cause = failed;
		while (cause.getCause() != null) cause = cause.getCause();
		// Spring wraps the startup failure, so the loop above walks getCause down to the root
		// message.
		assertTrue(cause.getMessage().contains("初始化运行参数失败"), cause.getMessage());
		// With forceDependsAtp=false, the same unreachable address no longer stops the start.
		run("--server.port=0", down, "--system.forceDependsAtp=false").close();
		assertTrue(ParmsHandler.parms.isEmpty());
	}

	@Test
	void startCachesTheParametersAndSetValueOverlaysThem(@TempDir Path data) throws Exception {
		Files.writeString(data.resolve("parms.json"), "[{\"CATEGORY\":\"Redis\",\"DEFAULT_VALUE\":\"{\\\"redis.address\\\":\\\"127.0.0.1:6379\\\",\\\"redis.maxTotal\\\":7}\"}]");
		Stubs.atp(data.toString());
		// The empty command-line redis.address leaves the Redis category as the only source of an
		// address.
		try (ConfigurableApplicationContext context = run("--server.port=0", "--redis.address=")) {
			assertEquals("Redis", ParmsHandler.parms.get("Redis").get("CATEGORY"));
			Map<String, String> settings = new HashMap<>(Map.of("redis.maxTotal", "20"));
			ParmsHandler.setValue("Redis", settings);
			// The category's values replace the caller's, so maxTotal 20 becomes 7 and
			// redis.address is added.
			assertEquals(Map.of("redis.address", "127.0.0.1:6379", "redis.maxTotal", "7"), settings);
			assertTrue(RedisClient.isEnabled(), "RedisClient takes its address from the Redis category");
		}
	}
}
