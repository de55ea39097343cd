/*
 * Log4j2 converter that fills the "user" pattern key with the login code for a log call. It works
 * only when the first message parameter is a HashMap with a "token" key. An explicit "user" entry
 * wins over the token. Otherwise the token's payload from TokenManager supplies "loginCode". Any
 * failure along that path writes "unknown user".
 */
package antu.log;

import antu.token.TokenManager;

import java.util.HashMap;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * 日志操作员转换器(插件)
 */
@Plugin(name = "UserPatternConverter", category = "Converter")
@ConverterKeys({"user"})
public class UserPatternConverter extends LogEventPatternConverter {
    // Log4j2 calls newInstance for each pattern that uses the key. It returns this single
    // stateless instance every time.
    private static final UserPatternConverter INSTANCE = new UserPatternConverter();
    
    public static UserPatternConverter newInstance(final String[] options) {
        return INSTANCE;
    }
    
    private UserPatternConverter() {
        super("User", "user");
    }
    
    /*
    1.message部分只有一个参数,且是map类型里含有token字段
    2.先从map.get("user")取登录用户,如不为空,直接赋值
    3.再调用TokenManager.getInstance().getPlayload(token)取用户登录信息
    4.用getPlayload("loginCode")取登录用户
     */
    @SuppressWarnings("unchecked")
    @Override
    public void format(LogEvent event, StringBuilder outputMessage) {
        // The parameters are those passed alongside the message format, for example
        // logger.info("{}", map).
        Object[] parameters = event.getMessage().getParameters();
        // 非"标准"调用,不需要转换
        if (parameters == null || parameters.length == 0 || !(parameters[0] instanceof HashMap)) return;
        HashMap<String, Object> map = (HashMap<String, Object>) parameters[0];
        // A map with no "token" key is treated like a non-standard call, even if it has a "user"
        // entry.
        if (!map.containsKey("token")) return;
        // A null or empty "user" value falls through to the token lookup.
        String user = map.get("user") == null ? "" : map.get("user").toString();
        if (!"".equals(user)) {
            outputMessage.append(user);
            return;
        }
        String token = map.get("token") == null ? "" : map.get("token").toString();
        if ("".equals(token)) {
            outputMessage.append("unknown user");
            return;
        }
        // If the payload is null or has no "loginCode", the fallback text is written instead.
        HashMap<String, Object> playLoad = TokenManager.getInstance().getPlayload(token);
        if (playLoad != null && playLoad.containsKey("loginCode")) {
            outputMessage.append(playLoad.get("loginCode"));
            return;
        } else {
            outputMessage.append("unknown user");
            return;
        }
    }
}
