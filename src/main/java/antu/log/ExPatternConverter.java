/*
 * Log4j converter for %ex that writes the stack frames of the event's throwable, one frame per
 * CRLF-terminated line, with single and double quotes replaced by backticks.
 */
package antu.log;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * 替换日志中的异常记录，比如双引号、单引号等
 */
@Plugin(name = "ExPatternConverter", category = "Converter")
@ConverterKeys("ex")
public class ExPatternConverter extends LogEventPatternConverter {
    private static final ExPatternConverter INSTANCE = new ExPatternConverter();
    private static String[] optionSettings = null;

    public static ExPatternConverter newInstance(String[] options) {
        // optionSettings is static and the instance is shared, so the options of the last %ex
        // parsed apply to every %ex in the configuration.
        optionSettings = options;
        return INSTANCE;
    }

    private ExPatternConverter() {
        super("Ex", "ex");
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
            // The first option limits the frames: %ex{3} writes at most three. Without options,
            // every frame is written.
            if (optionSettings != null && optionSettings.length > 0) maxStack = Integer.parseInt(optionSettings[0]);

            // Only frame text is written, without the exception class or message. An event with no
            // throwable fails here and appends nothing.
            StackTraceElement[] stes = event.getThrown().getStackTrace();
            int k = Integer.min(stes.length, maxStack);
            for (int i = 0; i < k; i++) {
                toAppendTo.append(stes[i].toString().replaceAll("'|\"", "`") + "\r\n");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
