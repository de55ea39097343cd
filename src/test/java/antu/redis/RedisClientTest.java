/*
 * Runs every RedisClient operation against the Redis server the application is configured with,
 * and checks when the client reports itself disabled. `operations` is shared with the cluster
 * test; it keeps all its keys in one hash slot and deletes them in `finally`. `enabledWith` loads
 * a fresh copy of RedisClient under a given address, because the loaded class reads its settings
 * only once.
 */
package antu.redis;

import static antu.redis.RedisClient.*;
import static org.junit.jupiter.api.Assertions.*;

import antu.Application;
import antu.Stubs;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

class RedisClientTest {
	@BeforeAll
	static void start() throws Exception {
		Stubs.atp();
		SpringApplication.run(Application.class, "--server.port=0");
	}

	@Test
	void everyOperationReachesTheServer() throws Exception {
		assertTrue(isEnabled());
		// Braces make the whole tag the Redis cluster hash tag, so every key lands in one slot;
		// nanoTime keeps runs from sharing keys.
		operations("{antu-test-" + System.nanoTime() + "}");
	}

	/** Every operation, on keys in one hash slot, which it deletes again. */
	static void operations(String tag) throws Exception {
		String s = tag + "s", h = tag + "h";
		byte[] b = (tag + "b").getBytes();
		try {
			assertEquals("OK", set(s, "v"));
			// The key already exists, so setnx writes nothing and returns 0.
			assertEquals(0L, setnx(s, "w"));
			// Append returns the new length: "v" plus "x" is 2.
			assertEquals(2L, append(s, "x"));
			assertEquals("vx", get(s));
			assertEquals("OK", set(b, new byte[] {0, -1}));
			assertArrayEquals(new byte[] {0, -1}, get(b));
			assertEquals(1L, hset(h, "f", "1"));
			assertEquals("OK", hmset(h, Map.of("g", "2", "k", "3")));
			assertEquals("2", hget(h, "g"));
			// A missing field comes back as null in its position, not dropped.
			assertEquals(Arrays.asList("1", null), hmget(h, "f", "z"));
			assertTrue(hexists(h, "k"));
			// Only "k" existed, so two names give a count of 1.
			assertEquals(1L, hdel(h, "k", "z"));
			assertEquals(Map.of("f", "1", "g", "2"), hgetAll(h));
			assertEquals(Set.of(s, h, tag + "b"), keys(tag + "*"));
			assertEquals(1L, expire(s, 100));
			// An expiry one second in the past removes the hash at once, which the next line
			// checks.
			assertEquals(1L, expireAt(h, System.currentTimeMillis() / 1000 - 1));
			assertFalse(exists(h));
		} finally {
			assertEquals(1L, del(b));
			// Only the string is still there, since the hash expired above, so deleting two keys
			// counts 1.
			assertEquals(1L, del(s, h));
		}
	}

	@Test
	void disabledWithoutAddressOrReachableServer() throws Exception {
		// An empty address disables the client; so does a free port with no server on it.
		assertEquals(false, enabledWith(""));
		assertEquals(false, enabledWith("127.0.0.1:" + Stubs.freePort()));
		// Cleared so the property does not reach copies or tests loaded later.
		System.clearProperty("redis.address");
	}

	/** isEnabled of a new copy of RedisClient (it reads its settings once), set up with this redis.address. */
	static Object enabledWith(String address) throws Exception {
		System.setProperty("redis.address", address);
		String name = RedisClient.class.getName();
		URL classes = RedisClient.class.getProtectionDomain().getCodeSource().getLocation();
		// Child-first only for RedisClient: findClass reads it again from its own code location,
		// while every other class comes from the parent, and forName with true runs its static
		// setup under the new property.
		return Class.forName(name, true, new URLClassLoader(new URL[] {classes}, RedisClient.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
				return name.equals(className) ? findClass(className) : super.loadClass(className, resolve);
			}
		}).getMethod("isEnabled").invoke(null);
	}
}
