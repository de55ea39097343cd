/*
 * Starts three local redis-server processes as a password-protected cluster of three masters and
 * runs the application against all their addresses. Nodes are created first, joined with
 * `redis-cli --cluster create` until every slot is covered, and each is polled until it reports
 * state ok. Only then does the application start, after which the shared Redis operations run and
 * a key lookup must reach every master. `stop` ends every node started.
 */
package antu.redis;

import static org.junit.jupiter.api.Assertions.*;

import antu.Application;
import antu.Stubs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;

/** redis.address as a list: a three-master cluster of its own, from the local redis-server. */
class RedisClusterTest {
	/**
	 * Every started node, so `stop` can end them even after a failed assertion.
	 */
	static final List<Process> nodes = new ArrayList<>();
	@TempDir
	static Path dir;

	@AfterAll
	static void stop() throws Exception {
		// Destroying all nodes before waiting on any lets their shutdowns run at the same time.
		for (Process node : nodes) node.destroy();
		for (Process node : nodes) node.waitFor();
	}

	static String cli(String... args) throws Exception {
		// Error output is merged in, so failure text is read as well; reading to the end also
		// waits for the command to finish.
		return new String(new ProcessBuilder(args).redirectErrorStream(true).start().getInputStream().readAllBytes());
	}

	@Test
	void clusterModeReachesEveryMaster() throws Exception {
		// Positions 5 to 7 are the empty slots filled with the node addresses below; zero replicas
		// make all three nodes masters.
		String[] create = {"redis-cli", "-a", "pw", "--cluster", "create", "", "", "", "--cluster-replicas", "0", "--cluster-yes"};
		for (int i = 5; i < 8; i++) {
			String port = "" + Stubs.freePort();
			// Each node gets its own cluster file named by its port; the empty save setting turns
			// off snapshots.
			nodes.add(new ProcessBuilder("redis-server", "--port", port, "--bind", "127.0.0.1", "--cluster-enabled", "yes", "--cluster-config-file", dir + "/" + port, "--dir", "" + dir, "--save", "", "--logfile", dir + "/log", "--requirepass", "pw", "--masterauth", "pw").start());
			create[i] = "127.0.0.1:" + port;
		}
		// Retries up to 100 times, 100 ms apart, about 10 s, until the nodes accept the create and
		// report full slot coverage.
		for (int wait = 0; wait < 100 && !cli(create).contains("All 16384 slots covered"); wait++) Thread.sleep(100);
		for (int i = 5; i < 8; i++)
			for (int wait = 0; wait < 300 && !cli("redis-cli", "-a", "pw", "-p", create[i].substring(10), "cluster", "info").contains("cluster_state:ok"); wait++) Thread.sleep(100);
		Stubs.atp();
		SpringApplication.run(Application.class, "--server.port=0", "--redis.address=" + String.join(",", create[5], create[6], create[7]), "--redis.password=pw");
		assertTrue(RedisClient.isEnabled());
		RedisClientTest.operations("{t}");
		// slots 15495, 3300 and 7365: one key on each master
		for (String key : List.of("a", "b", "c")) RedisClient.set(key, key);
		// Only a scan over every master can return all three one-character keys.
		assertEquals(Set.of("a", "b", "c"), RedisClient.keys("?"));
	}
}
