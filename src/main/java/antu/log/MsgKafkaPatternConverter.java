/*
 * Log4j converter for %mskafka that writes the message entry of the logged map as JSON text.
 */
package antu.log;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * 向Kafka 发送log消息，并自动判断字符串是否为json体，若不是自动转为json体
 * 消息记录的内容字段的key为“message”
 */
@Plugin(name = "MsgKafkaPatternConverter", category = "Converter")
@ConverterKeys("mskafka")
public class MsgKafkaPatternConverter extends LogEventPatternConverter {
    private static final MsgKafkaPatternConverter INSTANCE = new MsgKafkaPatternConverter();
    private static String[] optionSettings = null;

    public static MsgKafkaPatternConverter newInstance(String[] options) {
        // optionSettings is static and the instance is shared, so the options of the last %mskafka
        // parsed replace those of any earlier one.
        optionSettings = options;
        return INSTANCE;
    }

    private MsgKafkaPatternConverter() {
        super("Mskafka", "mskafka");
    }

    @Override
    public void format(LogEvent logEvent, StringBuilder stringBuilder) {
        try {
            HashMap messageMap = (HashMap) logEvent.getMessage().getParameters()[0];
            if(messageMap != null && messageMap.containsKey("message")) {
                String msg = messageMap.get("message") == null ? "" : messageMap.get("message").toString();
                try {
                    // Text that parses as a JSON object is appended unchanged. Anything else is
                    // wrapped, so hello becomes {"msgText":"hello"}.
                    JSONObject.parseObject(msg);
                    stringBuilder.append(msg);
                } catch(Exception ex) {
                    JSONObject jsonMsg = JSONObject.parseObject("{}");
                    jsonMsg.put("msgText", msg);
                    stringBuilder.append(jsonMsg.toJSONString());
                }
                // Returning here skips the fallback. Reaching the end means the key was absent or
                // the map could not be read, and "unknown message" is written instead.
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        stringBuilder.append("unknown message");
    }
}
