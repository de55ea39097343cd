/*
 * Uniform reply from a service provider, made of a status string, a message and a json result. The
 * two factories build the success and failure shapes that callers tell apart by status.
 */
package antu.microservice;

/**
 * 服务提供者的统一返回体<br>
 * status为"0"表示成功，result为json字符串
 */
public class ResponseBase {
	private String status;
	private String message;
	private String result;

	public static ResponseBase success(String result) {
		ResponseBase responseBase = new ResponseBase();
		responseBase.setStatus("0");
		responseBase.setMessage("成功");
		responseBase.setResult(result);
		return responseBase;
	}

	public static ResponseBase fail(String message) {
		ResponseBase responseBase = new ResponseBase();
		// Failure replies leave result null, so callers check status before parsing result.
		responseBase.setStatus("-1");
		responseBase.setMessage(message);
		return responseBase;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
