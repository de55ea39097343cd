// Stand-in for the licence server, which no registry serves. It always refuses: every appKey is
// answered as not activated, with the reason, so no licence check can pass against it.
// Run: java stubs/LicenceServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/getRegistInfo", exchange -> {
			String appKey = "";
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.startsWith("appKey=")) appKey = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8).replaceAll("[\"\\\\]", "");
			}
			byte[] body = ("{\"status\":\"0\",\"message\":\"成功\",\"result\":\"{\\\"actived\\\":false,\\\"des\\\":\\\"产品[" + appKey + "]未获授权\\\"}\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
