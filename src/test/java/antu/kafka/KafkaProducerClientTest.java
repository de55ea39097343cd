/*
 * Runs the application with an embedded Kafka broker and a test listener on topic t to check
 * KafkaProducerClient. It checks that the service's start launches listeners declared with
 * autoStartup false. It checks that each sendMessage overload carries its key, partition and
 * timestamp and notifies its own ProducerListener. It also checks that a disabled switch only logs
 * a warning.
 */
package antu.kafka;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import antu.Application;
import antu.Stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.kafka.test.context.EmbeddedKafka;

@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = {Application.class, KafkaProducerClientTest.Listener.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.kafka.consumer.auto-offset-reset=earliest")
@EmbeddedKafka(topics = "t", bootstrapServersProperty = "spring.kafka.bootstrap-servers")
class KafkaProducerClientTest {
	// Static so the listener bean and every test instance share one queue of received records.
	static final BlockingQueue<ConsumerRecord<String, String>> received = new LinkedBlockingQueue<>();
	static {
		// Runs when the class loads, before Spring builds the context, so the atp address property
		// is already in place.
		assertDoesNotThrow(() -> Stubs.atp());
	}

	final KafkaProducerClient client = KafkaProducerClient.getInstance();

	/** A caller's listener that leaves its start to the service. */
	static class Listener {
		/**
		 * Because of autoStartup false, a record arrives only if the service starts this container
		 * itself.
		 */
		@KafkaListener(id = "caller", topics = "t", autoStartup = "false")
		void receive(ConsumerRecord<String, String> record) {
			received.add(record);
		}
	}

	@Test
	void theStartStartsListenersThatDoNotStartThemselves() throws Exception {
		client.sendMessage("t", "started");
		// poll waits up to 60 seconds and returns null on timeout, which would make value() throw.
		assertEquals("started", received.poll(60, SECONDS).value());
	}

	@Test
	void everyOverloadReachesTheConsumerAndTheProducerListener() throws Exception {
		Set<Object> told = ConcurrentHashMap.newKeySet();
		ProducerListener listener = new ProducerListener() {
			@Override
			public void onSuccess(ProducerRecord record, RecordMetadata metadata) {
				told.add(record.value());
			}
		};
		// A minute in the past, so the assertion shows that the given timestamp was kept rather
		// than one assigned at send time.
		long time = System.currentTimeMillis() - 60000;
		client.sendMessage("t", "m2", listener);
		client.sendMessage("t", "m1"); // not told to m2's listener
		client.sendMessage("t", "m3", "k3", listener);
		client.sendMessage("t", "m4", "k4", 1, listener);
		client.sendMessage("t", "m5", "k5", 0, time, listener);
		Map<String, ConsumerRecord<String, String>> got = new HashMap<>();
		// Records may arrive in any order, so they are collected by value.
		for (int i = 0; i < 5; i++) {
			ConsumerRecord<String, String> record = received.poll(60, SECONDS);
			got.put(record.value(), record);
		}
		// m2 was sent without a key, and m4 went to partition 1, which relies on the embedded
		// topic having more than one partition.
		assertEquals("t null k3 k4 1", got.get("m1").topic() + " " + got.get("m2").key() + " " + got.get("m3").key() + " " + got.get("m4").key() + " " + got.get("m4").partition());
		assertEquals("k5 0 " + time, got.get("m5").key() + " " + got.get("m5").partition() + " " + got.get("m5").timestamp());
		// ProducerListener callbacks arrive asynchronously, so the test waits up to 60 seconds for
		// all four. The exact set check then shows that m1, sent without a listener, was not
		// reported.
		for (int i = 0; i < 600 && !told.containsAll(Set.of("m2", "m3", "m4", "m5")); i++) Thread.sleep(100);
		assertEquals(Set.of("m2", "m3", "m4", "m5"), told);
	}

	@Test
	void disabledKafkaWarnsAndSendsNothing(CapturedOutput output) throws Exception {
		// The switch is read at send time, so the same client turns off and on again without a
		// restart.
		System.setProperty("spring.kafka.enable", "false");
		client.sendMessage("t", "off", null, 0, null, null);
		System.clearProperty("spring.kafka.enable");
		assertTrue(output.getOut().contains("kafka消息功能未开启"));
		client.sendMessage("t", "on", null, 0, null, null);
		// Had "off" been sent, it would reach the queue before "on" and fail this check.
		assertEquals("on", received.poll(60, SECONDS).value());
	}
}
