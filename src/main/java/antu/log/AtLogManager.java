package antu.log;

import antu.Application;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

/**
 * 日志管理器，用于输出控制台日志并记录日志
 */
public class AtLogManager {
	private AtLogManager() {
		
	}
	
	/**
	 * logger receives the map message read by the pattern converters and appenders. printer, named
	 * after Application, receives the plain text used for console output.
	 */
	private static final Logger logger = (Logger) LogManager.getLogger(AtLogManager.class);
	private static final Logger printer = (Logger) LogManager.getLogger(Application.class);
	private static AtLogManager instance = new AtLogManager();
	
	public static AtLogManager getInstance() {
		return instance;
	}
	
	/**
	 * The keys "token", "appKey", "message", "user" and "ip" are the ones the converters look up.
	 * Renaming one makes them print their "unknown" fallback.
	 */
	private HashMap createMsgMap(String token, String appKey, String message) {
		HashMap hashMap = new HashMap();
		hashMap.put("token", token);
		hashMap.put("appKey", appKey);
		hashMap.put("message", message);
		return hashMap;
	}
	
	private HashMap createMsgMap(String token, String appKey, String message, String user, String ip) {
		HashMap hashMap = new HashMap();
		hashMap.put("token", token);
		hashMap.put("appKey", appKey);
		hashMap.put("message", message);
		hashMap.put("user", user);
		hashMap.put("ip", ip);
		return hashMap;
	}
	
	/**
	 * 警告日志，比如某些错误、参数缺失值等
	 * @param token 应用token
	 * @param appKey 应用标识
	 * @param message 日志内容
	 */
	public void warn(String token, String appKey, String message) {
		printer.warn(message);
		// The map becomes the event's single message parameter, which the converters read through
		// getParameters()[0]. The new Throwable gives %ex and %exkafka a call-site stack even for
		// non-error events.
		logger.warn(createMsgMap(token, appKey, message), new Throwable());
	}

	
	/**
	 * 警告日志，比如某些错误、参数缺失值等
	 * @param token 应用token
	 * @param appKey 应用标识
	 * @param message 日志内容
	 * @param user 用户id
	 * @param ip IP地址
	 */
	public void warn(String token, String appKey, String message, String user, String ip) {
		printer.warn(message);
		logger.warn(createMsgMap(token, appKey, message, user, ip), new Throwable());
	}
	
	/**
	 * 调试日志，常用于开发调试环境
	 * @param token 应用token
	 * @param appKey 应用标识
	 * @param message 日志内容
	 */
	public void debug(String token, String appKey, String message) {
		// Unlike warn and info, debug also hands printer a Throwable, so the console line can
		// carry the call-site stack.
		printer.debug(message, new Throwable());
		logger.debug(createMsgMap(token, appKey, message), new Throwable());
	}

	
	/**
	 * 调试日志，常用于开发调试环境
	 * @param token 应用token
	 * @param appKey 应用标识
	 * @param message 日志内容
	 * @param user 用户id
	 * @param ip IP地址
	 */
	public void debug(String token, String appKey, String message, String user, String ip) {
		printer.debug(message, new Throwable());
		logger.debug(createMsgMap(token, appKey, message, user, ip), new Throwable());
	}
	
	/**
	 * 常规日志，比如输出当前流程信息
	 * @param token 应用token
	 * @param appKey 应用标识
	 * @param message 日志内容
	 */
	public void info(String token, String appKey, String message) {
		printer.info(message);
		logger.info(createMsgMap(token, appKey, message), new Throwable());
	}
	
	/**
	 * 常规日志，比如输出当前流程信息
	 * @param token 应用token
	 * @param appKey 应用标识
	 * @param message 日志内容
	 * @param user 用户id
	 * @param ip IP地址
	 */
	public void info(String token, String appKey, String message, String user, String ip) {
		printer.info(message);
		logger.info(createMsgMap(token, appKey, message, user, ip), new Throwable());
	}

	
	/**
	 * 异常日志
	 * @param token 应用token
	 * @param appKey 应用标识
	 * @param message 日志内容
	 * @param ex 异常原因
	 */
	public void error(String token, String appKey, String message, Throwable ex) {
		printer.error(message, ex);
		// ex is passed through unchanged, so the exception converters print its own stack rather
		// than the call site.
		logger.error(createMsgMap(token, appKey, message), ex);
	}

	/**
	 * 异常日志
	 * @param token 应用token
	 * @param appKey 应用标识
	 * @param message 日志内容
	 * @param ex 异常原因
	 * @param user 用户id
	 * @param ip IP地址
	 */
	public void error(String token, String appKey, String message, Throwable ex, String user, String ip) {
		printer.error(message, ex);
		logger.error(createMsgMap(token, appKey, message, user, ip), ex);
	}
	
	/**
     * 控制台常规日志，不记录日志，用于开发时信息输出
     * @param message 日志内容
     */
	public void consoleInfo(String message) {
		printer.info(message);
	}
	
	/**
     * 控制台警告日志，不记录日志，用于开发时信息输出
     * @param message 日志内容
     */
	public void consoleWarn(String message) {
		printer.warn(message);
	}
	
	/**
     * 控制台调试日志，不记录日志，用于开发时信息输出
     * @param message 日志内容
     */
	public void consoleDebug(String message) {
		printer.debug(message);
	}
	
	/**
     * 控制台错误日志，不记录日志，用于开发时信息输出
     * @param message 日志内容
     */
	public void consoleError(String message) {
		// A Throwable is attached so the console shows where consoleError was called from.
		printer.error(message, new Throwable());
	}
}
