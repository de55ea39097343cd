/*
 * Plain bean for one log record: which app, user and ip logged it, its level and text, a rendered
 * exception and a creation time. A json record with the same keys maps onto these properties by
 * name.
 */
package antu.log;

import java.sql.Timestamp;

/**
 * 日志记录,字段与log4j2.xml中AtDbAppender的json布局一致
 */
public class StLog {
	private String logId;
	private String appKey;
	private String logLevel;
	private String message;
	private String user;
	private String ip;
	/**
	 * Holds the stack trace as text rather than as a Throwable, so the record serializes as plain
	 * json.
	 */
	private String exception;
	/**
	 * java.sql.Timestamp lets the value go straight to a database column.
	 */
	private Timestamp createDate;

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}
}
