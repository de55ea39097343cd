/*
 * Sends requests through HttpRequestHelper to the test application over HTTPS with a freshly
 * generated self-signed certificate, and checks how each argument form becomes query, body and
 * headers. The Echo controller reports what the server received, and its root endpoint answers
 * like an Elasticsearch node. The application is also pointed at itself as an Elasticsearch
 * cluster over HTTPS, so the same untrusted certificate that the helper accepts must leave the
 * Elasticsearch client disabled.
 */
package antu.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import antu.Application;
import antu.Stubs;
import antu.elasticsearch.ElasticSearchClient;

import com.alibaba.fastjson.JSONArray;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

class HttpRequestHelperTest {
	@RestController
	public static class Echo {
		@RequestMapping("/echo")
		public String echo(HttpServletRequest request, @RequestBody(required = false) String body) {
			// Absent parts print as "null", which the expected strings rely on.
			return request.getMethod() + " " + request.getQueryString() + " " + request.getContentType() + " " + request.getHeader("X-Test") + " " + body;
		}

		/** What an Elasticsearch node answers at its root. */
		@RequestMapping("/")
		public ResponseEntity<String> elasticsearch() {
			// Shaped like a node's root answer, including the product header, so the only thing
			// left to fail the Elasticsearch client is the certificate.
			return ResponseEntity.ok().header("X-Elastic-Product", "Elasticsearch").contentType(MediaType.APPLICATION_JSON)
					.body("{\"name\":\"n\",\"cluster_name\":\"c\",\"cluster_uuid\":\"u\",\"tagline\":\"You Know, for Search\",\"version\":{\"number\":\"7.17.15\","
							+ "\"build_flavor\":\"default\",\"build_type\":\"tar\",\"build_hash\":\"h\",\"build_date\":\"2023-11-10T22:03:46Z\",\"build_snapshot\":false,"
							+ "\"lucene_version\":\"8.11.1\",\"minimum_wire_compatibility_version\":\"6.8.0\",\"minimum_index_compatibility_version\":\"6.0.0\"}}");
		}
	}

	@Test
	void sendsEachFormToASelfSignedHttpsServerThatElasticsearchDoesNotTrust(@TempDir Path dir) throws Exception {
		String store = dir.resolve("ks.p12").toString();
		// keytool writes an RSA key pair with a self-signed certificate into a PKCS12 store;
		// waitFor makes sure the file exists before the server reads it.
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "t", "-keyalg", "RSA",
				"-storetype", "PKCS12", "-keystore", store, "-storepass", "secret", "-dname", "CN=localhost").inheritIO().start().waitFor();
		Stubs.atp();
		int port = Stubs.freePort();
		try (ConfigurableApplicationContext context = SpringApplication.run(Application.class, "--server.port=" + port,
				"--server.ssl.key-store=" + store, "--server.ssl.key-store-password=secret", "--server.ssl.key-alias=t",
				"--elasticsearch.cluster-nodes=localhost:" + port, "--elasticsearch.scheme=https", "--elasticsearch.username=elastic")) {
			HttpRequestHelper http = HttpRequestHelper.getInstance();
			String url = "https://127.0.0.1:" + port + "/echo";
			LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>(Map.of("a", List.of("1", "2")));
			// For GET the form's repeated values go into the query string, with no content type
			// and no body.
			assertEquals("GET a=1&a=2 null null null", http.sendHttp(url, HttpMethod.GET, form, new HttpHeaders()));
			// With POST and HttpHeaders the form is sent form-urlencoded in the body.
			assertEquals("POST null application/x-www-form-urlencoded;charset=UTF-8 null a=1&a=2", http.sendHttp(url, HttpMethod.POST, form, new HttpHeaders()));
			// A plain object with null headers is sent as JSON.
			assertEquals("POST null application/json null {\"n\":1}", http.sendHttp(url, HttpMethod.POST, (Object) Map.of("n", 1), null));
			// Headers may also come as a JSON array of key/value pairs; a JSON content type there
			// makes the form go out as JSON with list values.
			JSONArray headers = JSONArray.parseArray("[{\"key\":\"X-Test\",\"value\":\"v\"},{\"key\":\"Content-Type\",\"value\":\"application/json\"}]");
			assertEquals("POST null application/json v {\"a\":[\"1\",\"2\"]}", http.sendHttp(url, HttpMethod.POST, form, headers));
			assertFalse(ElasticSearchClient.isEnabled()); // its certificate is in no trust store
		}
	}
}
