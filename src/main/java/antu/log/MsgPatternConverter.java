/*
 * Log4j converter for %ms that writes the message entry of the logged map, by default with quotes
 * swapped for backticks.
 */
package antu.log;

import java.util.HashMap;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * 获取消息体中的字段内容
 */
@Plugin(name = "MsgPatternConverter", category = "Converter")
@ConverterKeys("ms")
public class MsgPatternConverter extends LogEventPatternConverter {
    private static final MsgPatternConverter INSTANCE = new MsgPatternConverter();
    private static String[] optionSettings = null;

    public static MsgPatternConverter newInstance(String[] options) {
        // optionSettings is static and the instance is shared, so the options of the last %ms
        // parsed decide quoting for every use.
        optionSettings = options;
        return INSTANCE;
    }

    private MsgPatternConverter() {
        super("Ms", "ms");
    }

    @Override
    public void format(LogEvent logEvent, StringBuilder stringBuilder) {
        try {
            HashMap messageMap = (HashMap) logEvent.getMessage().getParameters()[0];
            if(messageMap != null && messageMap.containsKey("message")) {
                String msg = messageMap.get("message") == null ? "" : messageMap.get("message").toString();
                // Quotes are kept only when the first option is "false", as in %ms{false}.
                // Otherwise He said "hi" becomes He said `hi`.
                if (optionSettings.length == 0 || !"false".equals(optionSettings[0]))
                    //将消息中的双引号、单引号替换为反引号
                    msg = msg.replaceAll("'|\"", "`");
                stringBuilder.append(msg);
                return;
            } 
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        // Written when the map has no message key or could not be read.
        stringBuilder.append("unknown message");
    }
}
