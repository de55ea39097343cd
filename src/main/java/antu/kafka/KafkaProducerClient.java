package antu.kafka;

import antu.SpringBootSettings;
import antu.SpringUtil;
import antu.log.AtLogManager;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * kafka消息发送客户端
 */
public class KafkaProducerClient {
	/**
	 * Holds no state. Each send looks up the KafkaTemplate bean from Spring.
	 */
	private static KafkaProducerClient instance = new KafkaProducerClient();
	
	public static KafkaProducerClient getInstance() {
		return instance;
	}
	
	/**
	 * 发送消息
	 * @param topic 消息的目标topic
	 * @param message 消息内容
	 */
	public void sendMessage(String topic, String message) {
		sendMessage(topic, message, null);
	}
	
    /**
     * 发送消息
     * @param topic 消息的目标topic
     * @param message 消息内容
     * @param producerListener 生产者监听器
     */
	public void sendMessage(String topic, String message, ProducerListener producerListener) {
		sendMessage(topic, message, null, producerListener);
	}
	
	/**
	 * 发送消息
	 * @param topic 消息的目标topic
     * @param message 消息内容
     * @param key 消息的key
     * @param producerListener 生产者监听器
	 */
	public void sendMessage(String topic, String message, Object key, ProducerListener producerListener) {
		sendMessage(topic, message, key, null, producerListener);
	}
	
	/**
	 * 发送消息
	 * @param topic 消息的目标topic
     * @param message 消息内容
     * @param key 消息的key
     * @param partition 消息要被发送到的目标partition
     * @param producerListener 生产者监听器
	 */
	public void sendMessage(String topic, String message, Object key, Integer partition, ProducerListener producerListener) {
		sendMessage(topic, message, key, partition, null, producerListener);
	}
	
	/**
	 * 发送消息
	 * @param topic 消息的目标topic
     * @param message 消息内容
     * @param key 消息的key
     * @param partition 消息要被发送到的目标partition
     * @param timestamp 消息的时间戳
     * @param producerListener 生产者监听器
	 */
	public void sendMessage(String topic, String message, Object key, Integer partition, Long timestamp, ProducerListener producerListener) {
		// Only the exact value "false" disables sending. A missing setting leaves it enabled.
		if ("false".equals(SpringBootSettings.getValue("spring.kafka.enable"))) {
			AtLogManager.getInstance().consoleWarn("kafka消息功能未开启");
			return;
		}
		KafkaTemplate kafkaTemplate = SpringUtil.getBean(KafkaTemplate.class);
		// Null partition, timestamp and key are left to Kafka's defaults. The returned future is
		// not awaited, so delivery failures reach only a listener.
		ProducerRecord record = new ProducerRecord(topic, partition, timestamp, key, message);
		ListenableFuture<SendResult> future = kafkaTemplate.send(record);
		// The listener hears of this send alone; the shared template bean is left as it is.
		if (producerListener != null) future.addCallback(result -> producerListener.onSuccess(record, result.getRecordMetadata()),
				ex -> producerListener.onError(record, null, (Exception) ex));
	}
}
