/*
 * Log4j converter for %exkafka that writes the stack frames of the event's throwable on one line.
 * Quotes become backticks, and each frame is followed by a backslash-r-backslash-n sequence
 * written as text instead of a real line break.
 */
package antu.log;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * 在日志内容中填充异常内容，用于向Kafka推送
 */
@Plugin(name = "ExKafkaPatternConverter", category = "Converter")
@ConverterKeys("exkafka")
public class ExKafkaPatternConverter extends LogEventPatternConverter {
    private static final ExKafkaPatternConverter INSTANCE = new ExKafkaPatternConverter();
    private static String[] optionSettings = null;

    public static ExKafkaPatternConverter newInstance(String[] options) {
        // optionSettings is static and the instance is shared, so the options of the last %exkafka
        // parsed apply to every use of it.
        optionSettings = options;
        return INSTANCE;
    }

    private ExKafkaPatternConverter() {
        super("Exkafka", "exkafka");
    }

    /**
     * Declares the throwable handled, so the layout appends no stack trace of its own after the output.
     */
    @Override
    public boolean handlesThrowable() {
        return true;
    }

    @Override
    public void format(LogEvent event, StringBuilder toAppendTo) {
        //处理日志的异常信息
        try {
            int maxStack = Integer.MAX_VALUE;
            // The first option caps the frame count: %exkafka{5} keeps frames 0 to 4. A
            // non-numeric option throws, and nothing is appended.
            if (optionSettings != null && optionSettings.length > 0) maxStack = Integer.parseInt(optionSettings[0]);

            // For an event without a throwable this call fails; the error is printed and the
            // output stays empty.
            StackTraceElement[] stes = event.getThrown().getStackTrace();
            int k = Integer.min(stes.length, maxStack);
            for (int i = 0; i < k; i++) {
                toAppendTo.append(stes[i].toString().replaceAll("'|\"", "`") + "\\r\\n");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
