package antu.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import antu.Application;
import antu.Stubs;
import antu.elasticsearch.EsNode;
import antu.microservice.ServiceConsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.ObjectMessage;
import org.elasticsearch.client.Client;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

class AtLogManagerTest {
	/**
	 * base64url without padding, as used for the parts of the token built below.
	 */
	static String b64(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	static JSONArray atpLogs() {
		return JSON.parseArray(ServiceConsumer.getInstance().callProvider("antu.atp.provider.log.SysLogProvider", "getLogList").getResult());
	}

	/** The record without its exception, after checking that the exception starts with the given frame. */
	static Map<String, Object> fields(Map<String, Object> log, String firstFrame) {
		Map<String, Object> map = new HashMap<>(log);
		String exception = (String) map.remove("exception");
		// Only the start of the trace is compared because line numbers shift. The ")\r\n" check
		// shows that frames are separated by CRLF.
		assertTrue(exception.startsWith(firstFrame) && exception.contains(")\r\n"), exception);
		return map;
	}

	@Test
	void logCallsAreRecordedAtEachSink() throws Exception {
		Client node = EsNode.start();
		Stubs.atp();
		// A three-part token whose payload carries loginCode alice, which the info records below
		// show as their user.
		String token = b64("{\"alg\":\"RS256\"}") + "." + b64("{\"loginCode\":\"alice\"}") + ".x";
		// Records that pass no ip get this host's address.
		String local = InetAddress.getLocalHost().getHostAddress();
		try (ConfigurableApplicationContext context = SpringApplication.run(Application.class, "--server.port=0")) {
			// The explicit user and ip passed here override what the token would supply.
			AtLogManager.getInstance().error(token, "appE", "failed", new IllegalStateException("boom"), "bob", "127.0.0.9");
			AtLogManager.getInstance().info(token, "appI", "hello");
			// Messages with backslashes, including sequences that look like \n or \t escapes and
			// one that ends in a backslash, must come back verbatim.
			String[] paths = {"saved to C:\\new\\table", "dir C:\\"};
			for (String path : paths) AtLogManager.getInstance().info(token, "appI", path);
			JSONArray logs = atpLogs();
			assertEquals(4, logs.size());
			assertEquals(paths[0], logs.getJSONObject(2).getString("message"));
			assertEquals(paths[1], logs.getJSONObject(3).getString("message"));
			// The error record's trace starts at this test method because the exception was
			// created here. An info call without an exception still records a trace, and that
			// trace starts inside AtLogManager.info.
			assertEquals(Map.of("appKey", "appE", "logLevel", "ERROR", "message", "failed", "user", "bob", "ip", "127.0.0.9"),
					fields(logs.getJSONObject(0), "antu.log.AtLogManagerTest.logCallsAreRecordedAtEachSink(AtLogManagerTest.java:"));
			assertEquals(Map.of("appKey", "appI", "logLevel", "INFO", "message", "hello", "user", "alice", "ip", local),
					fields(logs.getJSONObject(1), "antu.log.AtLogManager.info(AtLogManager.java:"));

			// The sender is read on each call, so later records go to Elasticsearch instead of
			// atp.
			System.setProperty("atlog.sender", "es");
			AtLogManager.getInstance().info(token, "appEs", "to es");
			for (String path : paths) AtLogManager.getInstance().info(token, "appEs", path);
			// The refresh makes the new log documents searchable.
			node.admin().indices().prepareRefresh("atlog").get();
			Map<Object, Map<String, Object>> byMessage = new HashMap<>();
			node.prepareSearch("atlog").get().getHits().forEach(hit -> byMessage.put(hit.getSourceAsMap().get("message"), hit.getSourceAsMap()));
			assertEquals(Set.of("to es", paths[0], paths[1]), byMessage.keySet());
			Map<String, Object> entry = fields(byMessage.get("to es"), "antu.log.AtLogManager.info(");
			// Only the Elasticsearch documents carry logId and createDate, so they are removed
			// before the map comparison.
			assertNotNull(entry.remove("logId"));
			assertNotNull(entry.remove("createDate"));
			assertEquals(Map.of("appKey", "appEs", "logLevel", "INFO", "message", "to es", "user", "alice", "ip", local), entry);
			// atp still holds four records, so the es sender did not also write there.
			assertEquals(4, atpLogs().size());
		} finally {
			// Cleared so later tests in this JVM use the default sender.
			System.clearProperty("atlog.sender");
		}
	}

	static String format(String pattern, Map<String, Object> message, Throwable ex) {
		PatternLayout layout = PatternLayout.newBuilder().withPattern(pattern).withConfiguration(new DefaultConfiguration()).build();
		// Builds a bare event whose message is an ObjectMessage over a mutable copy of the map,
		// optionally carrying a throwable.
		return layout.toSerializable(Log4jLogEvent.newBuilder().setMessage(new ObjectMessage(new HashMap<>(message))).setThrown(ex).build());
	}

	@Test
	void convertersFollowTheirRules() throws Exception {
		Map<String, Object> quoted = Map.of("token", "", "message", "say \"hi\" 'x'");
		// By default, %ms turns both kinds of quote into backticks. An empty token gives "unknown
		// user", and %ip falls back to the local address.
		assertEquals("say `hi` `x`|unknown user|" + InetAddress.getLocalHost().getHostAddress(), format("%ms|%user|%ip", quoted, null));
		// The option false turns the quote replacement off.
		assertEquals("say \"hi\" 'x'", format("%ms{false}", quoted, null));
		// %mskafka wraps plain text as msgText json with its quotes escaped, while text that is
		// already a json object passes through unchanged.
		assertEquals("{\"msgText\":\"say \\\"hi\\\" 'x'\"}", format("%mskafka", quoted, null));
		assertEquals("{\"a\":1}", format("%mskafka", Map.of("message", "{\"a\":1}"), null));
		Throwable ex = new Throwable();
		StackTraceElement[] frames = ex.getStackTrace();
		// %exkafka{2} keeps two frames, each followed by a literal backslash-r backslash-n so the
		// trace stays on one json line.
		assertEquals(frames[0] + "\\r\\n" + frames[1] + "\\r\\n", format("%exkafka{2}", quoted, ex));
	}
}
