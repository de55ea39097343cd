// Stand-in for the "Yn" document store's HTTP API (multipart upload, stream download, Basic auth), files kept in memory.
// Usage: java stubs/YnServer.java PORT USER PASSWORD

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class YnServer {
	static final Map<String, byte[]> FILES = new ConcurrentHashMap<>(); // "index/id" -> bytes
	static String auth;

	public static void main(String[] args) throws Exception {
		auth = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", YnServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"yn\"");
				send(exchange, 401, "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8), "application/json");
				return;
			}
			String[] parts = exchange.getRequestURI().getRawPath().split("/");
			for (int i = 0; i < parts.length; i++)
				parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
			String method = exchange.getRequestMethod();
			// POST /documents/v1/{index}
			if (method.equals("POST") && parts.length == 4 && parts[1].equals("documents") && parts[2].equals("v1")) {
				byte[] file = filePart(exchange);
				if (file == null) {
					send(exchange, 400, "{\"error\":\"no file part\"}".getBytes(StandardCharsets.UTF_8), "application/json");
					return;
				}
				String id = UUID.randomUUID().toString().replace("-", "");
				FILES.put(parts[3] + "/" + id, file);
				String index = parts[3].replace("\\", "\\\\").replace("\"", "\\\"");
				String json = "{\"_index\":\"" + index + "\",\"_id\":\"" + id + "\",\"result\":\"created\"}";
				send(exchange, 201, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
				return;
			}
			// GET /streams/v1/{index}/{id}/_stream/first
			if (method.equals("GET") && parts.length == 7 && parts[1].equals("streams") && parts[2].equals("v1")
					&& parts[5].equals("_stream") && parts[6].equals("first")) {
				byte[] file = FILES.get(parts[3] + "/" + parts[4]);
				if (file != null) {
					send(exchange, 200, file, "application/octet-stream");
					return;
				}
			}
			send(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), "application/json");
		}
	}

	static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length); // -1: Content-Length 0
		exchange.getResponseBody().write(body);
	}

	/** Bytes of the multipart part named "file", or null. ISO-8859-1 maps bytes 1:1 to chars, so this is binary safe. */
	static byte[] filePart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) return null;
		String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (int start = body.indexOf(delimiter); start >= 0;) {
			int next = body.indexOf("\r\n" + delimiter, start + delimiter.length());
			if (next < 0) break;
			String part = body.substring(start + delimiter.length(), next);
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd >= 0) {
				String headers = part.substring(0, headerEnd).toLowerCase();
				if (headers.matches("(?s).*content-disposition:[^\r\n]*;\\s*name=\"?file\"?(;|\\s|$).*"))
					return part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
			}
			start = next + 2;
		}
		return null;
	}
}
