/*
 * Request factory that, for HTTPS connections, installs a socket factory from a TLS context whose
 * trust manager accepts every certificate chain, plus a hostname verifier that accepts every name.
 * This lets servers with self-signed certificates be reached. Plain HTTP connections go straight
 * to the parent.
 */
package antu.tools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * 支持https(含自签名证书)的请求工厂
 */
public class HttpsClientRequestFactory extends SimpleClientHttpRequestFactory {
	@Override
	protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
		if (connection instanceof HttpsURLConnection) {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// A new SSLContext is built for every HTTPS connection. The empty check methods
				// never throw, so no chain is rejected.
				sslContext.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
			} catch (Exception ex) {
				// Wrapped because prepareConnection may only throw IOException.
				throw new IOException(ex);
			}
		}
		// Runs after the TLS setup so the parent still applies its timeouts and request method.
		super.prepareConnection(connection, httpMethod);
	}
}
