/*
 * Log4j appender that turns each event into text through its layout and then stores it either in
 * ElasticSearch or by calling a log provider service. The atlog.sender setting is read on every
 * append, so a change to it takes effect without rebuilding the appender.
 */
package antu.log;

import antu.SpringUtil;
import antu.elasticsearch.ElasticSearchClient;
import antu.microservice.ServiceConsumer;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.UUID;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * 将日志写入ElasticSearch或调用atp服务记录日志
 */
@Plugin(name = "AtDbAppender", category = "Core", elementType = "appender", printObject = true)
public class AtDbAppender extends AbstractAppender {
    private static HashMap<String, String> clearMap = new HashMap<>();
    //提供日志处理的类
    private final String atpProvider = "antu.atp.provider.log.SysLogProvider";
    //日志记录的处理方法名
    private final String atpMethod = "appendLog";

    public AtDbAppender(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
    }

    @Override
    public void append(LogEvent logEvent) {
        try {
            // The layout has to produce JSON. The es branch parses this text into StLog, and the
            // other branch passes the same text as the provider argument.
            String json = getLayout().toSerializable(logEvent).toString();
            if("es".equals(SpringUtil.getSpringBootSettings().getAll().get("atlog.sender"))){
                StLog stLog = JSON.parseObject(json, StLog.class);
                // Each record gets a fresh UUID and the current time. The object is then turned
                // back into a HashMap for the insert into index and type atlog.
                stLog.setLogId(UUID.randomUUID().toString());
                stLog.setCreateDate(new Timestamp(System.currentTimeMillis()));
                ElasticSearchClient.getInstance().insert("atlog", "atlog", JSON.parseObject(JSON.toJSONString(stLog), HashMap.class));
            }
            //调用atp服务入库
            else ServiceConsumer.getInstance().doCallProvider(atpProvider, atpMethod, json);
        } catch (Exception ex) {
            // Errors are printed and swallowed, so a failed store never reaches the code that did
            // the logging.
            ex.printStackTrace();
        }
    }

    /**
     * Log4j calls this with the configuration attributes. When no Layout element is given, the
     * default PatternLayout is used.
     */
    @PluginFactory
    public static AtDbAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Filter") Filter filter,
                                            @PluginElement("Layout") Layout<? extends Serializable> layout, @PluginAttribute("ignoreExceptions") boolean ignoreExceptions) {
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }
        return new AtDbAppender(name, filter, layout, ignoreExceptions);
    }
}
