/*
 * Starts the application and connects WebSocket clients to /websocket/{token}/{userid} to check
 * pushing and refusal. A valid token for u1 receives both a message addressed to u1 and a
 * broadcast. An expired token, and a valid token used for another user, each get an error text and
 * are closed, while u1 keeps receiving.
 */
package antu.message;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import antu.Application;
import antu.Stubs;
import antu.token.TokenManagerTest;

import java.net.URI;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

class WebSocketTest {
	/**
	 * Each instance is one client, and its handler queues every text frame it receives.
	 */
	final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
	/**
	 * Released when the server closes the session.
	 */
	final CountDownLatch closed = new CountDownLatch(1);

	/**
	 * The token is URL-encoded because it forms a path segment.
	 */
	Session connect(String port, String token, String userid) throws Exception {
		return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
			public void onOpen(Session session, EndpointConfig config) {
				session.addMessageHandler(String.class, messages::add);
			}

			public void onClose(Session session, CloseReason reason) {
				closed.countDown();
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/websocket/" + URLEncoder.encode(token, UTF_8) + "/" + userid));
	}

	@Test
	void goodTokenReceivesPushesAndBadTokenOrOtherUserIsToldAndClosed() throws Exception {
		Stubs.atp();
		try (ConfigurableApplicationContext context = SpringApplication.run(Application.class, "--server.port=0")) {
			String port = context.getEnvironment().getProperty("local.server.port");
			// The good and expired tokens differ only in their expiry date, 2999 against 2000.
			String good = TokenManagerTest.token("1", "k1", "2999-01-01 00:00:00");
			Session session = connect(port, good, "u1");
			String got = null;
			for (int i = 0; i < 50 && got == null; i++) { // the server registers the session after the handshake
				WebSocket.sendToBrowser("u1", "to-u1");
				got = messages.poll(200, TimeUnit.MILLISECONDS);
			}
			assertEquals("to-u1", got);
			WebSocket.sendToBrowser("to-all");
			// The retry loop above may have queued extra copies of to-u1, so those are skipped
			// until the broadcast arrives.
			do got = messages.poll(10, TimeUnit.SECONDS);
			while ("to-u1".equals(got));
			assertEquals("to-all", got);
			WebSocketTest bad = new WebSocketTest(), otherUser = new WebSocketTest();
			bad.connect(port, TokenManagerTest.token("1", "k1", "2000-01-01 00:00:00"), "u1");
			// The server sends the reason together with the expiry time, then closes the session.
			assertEquals("token已过期!过期时间:2000-01-01 00:00:00", bad.messages.poll(10, TimeUnit.SECONDS));
			assertTrue(bad.closed.await(10, TimeUnit.SECONDS));
			otherUser.connect(port, good, "u2");
			// A valid token presented under user u2 is refused in the same way.
			assertEquals("token与用户不匹配!", otherUser.messages.poll(10, TimeUnit.SECONDS));
			assertTrue(otherUser.closed.await(10, TimeUnit.SECONDS));
			WebSocket.sendToBrowser("u1", "still-u1"); // neither refused connection displaced u1
			assertEquals("still-u1", messages.poll(10, TimeUnit.SECONDS));
			session.close();
		}
	}
}
