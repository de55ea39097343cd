/*
 * Log4j converter for %ip that prints the ip entry of the logged message map, or the address of
 * the local host when there is none.
 */
package antu.log;

import java.net.InetAddress;
import java.util.HashMap;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * 从消息体中获取IP字段的内容
 * IP字段的key为“ip”
 */
@Plugin(name = "IpPatternConverter", category = "Converter")
@ConverterKeys("ip")
public class IpPatternConverter extends LogEventPatternConverter {
    private static final IpPatternConverter INSTANCE = new IpPatternConverter();

    public static IpPatternConverter newInstance(String[] options) {
        return INSTANCE;
    }

    private IpPatternConverter() {
        super("Ip", "ip");
    }

    @Override
    public void format(LogEvent logEvent, StringBuilder stringBuilder) {
        try {
            HashMap messageMap = (HashMap) logEvent.getMessage().getParameters()[0];
            // A present ip key wins even when its value is null, which prints as empty text. Only
            // an absent key or a null map falls back to InetAddress.getLocalHost().
            if(messageMap != null && messageMap.containsKey("ip")) {
                String ip = messageMap.get("ip") == null ? "" : messageMap.get("ip").toString();
                stringBuilder.append(ip);
            } else {
                InetAddress address = InetAddress.getLocalHost();
                stringBuilder.append(address.getHostAddress());
            }
        } catch (Exception ex) {
            // Any failure prints "unknown ip:" followed by the exception message. This includes a
            // first parameter that is not a HashMap and a local host that cannot be resolved.
            stringBuilder.append("unknown ip:" + ex.getMessage());
        }
    }
}
