/*
 * Log4j converter for %appKey that writes the appKey entry of the map that AtLogManager logs as
 * the message object.
 */
package antu.log;

import java.util.HashMap;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * 从消息体中获取应用标识字段的日志格式化转换类
 * 应用标识字段的key为“appKey”
 */
@Plugin(name = "AppPatternConverter", category = "Converter")
@ConverterKeys("appKey")
public class AppPatternConverter extends LogEventPatternConverter {
    private static final AppPatternConverter INSTANCE = new AppPatternConverter();

    /**
     * Options are ignored, and every %appKey in the configuration gets the same shared instance.
     */
    public static AppPatternConverter newInstance(String[] options) {
        return INSTANCE;
    }

    private AppPatternConverter() {
        super("AppKey", "appKey");
    }

    @Override
    public void format(LogEvent logEvent, StringBuilder stringBuilder) {
        // Expects the first message parameter to be a HashMap, as AtLogManager passes it. A key
        // mapped to null prints as empty text, while a missing key or a null map prints "unknown
        // appKey".
        HashMap messageMap = (HashMap) logEvent.getMessage().getParameters()[0];
        if(messageMap != null && messageMap.containsKey("appKey")) {
        	stringBuilder.append(messageMap.get("appKey") == null ? "" : messageMap.get("appKey").toString());
        	} else{
        stringBuilder.append("unknown appKey");
        }
    }
}
