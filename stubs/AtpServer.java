// Stand-in for the atp platform service, which no registry serves: the runtime parameter list, the
// token public keys and the log records that the framework reaches through ServiceConsumer.
// Run: java stubs/AtpServer.java PORT [DATA_DIR]   (DATA_DIR holds parms.json and keys.json, default stubs/atp)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AtpServer {
	private static final List<String> logs = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/atp");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/parm/ParmProvider/getParmList", exchange -> answer(exchange, Files.readString(data.resolve("parms.json"))));
		server.createContext("/tokenv2/SecretKeyProvider/synPublicKey", exchange -> answer(exchange, Files.readString(data.resolve("keys.json"))));
		server.createContext("/log/SysLogProvider/appendLog", exchange -> {
			logs.add(form(exchange).get("1"));
			answer(exchange, "true");
		});
		server.createContext("/log/SysLogProvider/getLogList", exchange -> answer(exchange, "[" + String.join(",", logs) + "]"));
		server.start();
	}

	/** The posted form (x-www-form-urlencoded) as name to first value. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) form.putIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	/** Answers in the ResponseBase form: status "0" and the result as a JSON string. */
	static void answer(HttpExchange exchange, String result) throws IOException {
		StringBuilder escaped = new StringBuilder();
		for (char c : result.toCharArray()) {
			if (c == '"' || c == '\\') escaped.append('\\').append(c);
			else if (c < ' ') escaped.append(String.format("\\u%04x", (int) c));
			else escaped.append(c);
		}
		byte[] body = ("{\"status\":\"0\",\"message\":\"成功\",\"result\":\"" + escaped + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
