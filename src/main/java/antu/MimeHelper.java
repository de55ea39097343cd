/*
 * Guesses a MIME type from an extension given as "txt" or ".txt" (dots are removed), falling back
 * to application/octet-stream when the extension is unknown.
 */
package antu;

import java.net.URLConnection;

/**
 * 根据扩展名获取文件的MIME类型
 */
public class MimeHelper {
	public static String getMimeType(String fileExt) {
		String mimeType = URLConnection.guessContentTypeFromName("file." + (fileExt == null ? "" : fileExt.replace(".", "")));
		return mimeType == null ? "application/octet-stream" : mimeType;
	}
}
