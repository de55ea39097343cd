// Stand-in for a FastDFS tracker + storage (storage on TRACKER_PORT+1) + its nginx download side, files kept in memory.
// Usage: java stubs/FastDfsServer.java TRACKER_PORT [HTTP_PORT (8888) [SECRET_KEY]]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class FastDfsServer {
	static final String GROUP = "group1";
	static final Map<String, byte[]> FILES = new ConcurrentHashMap<>(); // "group1/M00/00/00/x.ext" -> bytes
	static int storagePort;
	static String secret;

	public static void main(String[] args) throws Exception {
		int trackerPort = Integer.parseInt(args[0]);
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8888;
		secret = args.length > 2 ? args[2] : null;
		storagePort = trackerPort + 1;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", FastDfsServer::download);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		ServerSocket storage = new ServerSocket(storagePort, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> acceptLoop(storage)).start();
		acceptLoop(new ServerSocket(trackerPort, 50, InetAddress.getLoopbackAddress())); // opened last: once it accepts, everything is up
	}

	static void acceptLoop(ServerSocket server) {
		while (true) {
			try {
				Socket socket = server.accept();
				Thread thread = new Thread(() -> serve(socket));
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** One connection: packets of 8-byte big-endian body length, 1-byte command, 1-byte status, then the body. */
	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				long length = in.readLong();
				int cmd = in.readByte();
				in.readByte();
				byte[] body = new byte[(int) length];
				in.readFully(body);
				byte status = 0;
				byte[] reply = new byte[0];
				switch (cmd) {
				case 82: // quit
					return;
				case 111: // active test
					break;
				case 101: // tracker: query store without group -> group, ip, port, store path index
					reply = ByteBuffer.allocate(40).put(fixed(GROUP, 16)).put(fixed(storageIp(socket), 15)).putLong(storagePort).put((byte) 0).array();
					break;
				case 102: // tracker: query fetch one -> group, ip, port
					reply = ByteBuffer.allocate(39).put(fixed(GROUP, 16)).put(fixed(storageIp(socket), 15)).putLong(storagePort).array();
					break;
				case 11: { // storage: upload; body = store path index(1), size(8), ext(6), bytes
					long size = ByteBuffer.wrap(body, 1, 8).getLong();
					String ext = new String(body, 9, 6, StandardCharsets.UTF_8).replace("\0", "");
					String name = "M00/00/00/" + UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() ? "" : "." + ext);
					byte[] data = new byte[(int) size];
					System.arraycopy(body, 15, data, 0, data.length);
					FILES.put(GROUP + "/" + name, data);
					reply = ByteBuffer.allocate(16 + name.length()).put(fixed(GROUP, 16)).put(name.getBytes(StandardCharsets.UTF_8)).array();
					break;
				}
				case 12: { // storage: delete; body = group(16), remote filename
					String group = new String(body, 0, 16, StandardCharsets.UTF_8).replace("\0", "");
					String name = new String(body, 16, body.length - 16, StandardCharsets.UTF_8);
					status = FILES.remove(group + "/" + name) == null ? (byte) 2 : 0; // 2 = ENOENT
					break;
				}
				default:
					status = 22; // EINVAL
				}
				out.write(ByteBuffer.allocate(10 + reply.length).putLong(reply.length).put((byte) 100).put(status).put(reply).array());
				out.flush();
			}
		} catch (IOException e) {
			// client went away
		}
	}

	/** The address the client reached us on, so it can reach the storage port the same way. */
	static String storageIp(Socket socket) {
		return socket.getLocalAddress() instanceof Inet4Address ? socket.getLocalAddress().getHostAddress() : "127.0.0.1";
	}

	static byte[] fixed(String value, int size) {
		byte[] bytes = new byte[size];
		byte[] src = value.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(src, 0, bytes, 0, Math.min(size, src.length));
		return bytes;
	}

	/** GET /group1/M00/00/00/x.ext[?token=md5(filename + secret + ts)&ts=seconds] */
	static void download(HttpExchange exchange) throws IOException {
		try (exchange) {
			String key = exchange.getRequestURI().getPath().substring(1);
			if (secret != null) {
				Map<String, String> query = new HashMap<>();
				String raw = exchange.getRequestURI().getRawQuery();
				for (String pair : raw == null ? new String[0] : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
				String ts = query.getOrDefault("ts", "");
				String file = key.substring(key.indexOf('/') + 1);
				if (!md5(file + secret + ts).equals(query.get("token"))) {
					exchange.sendResponseHeaders(403, -1);
					return;
				}
			}
			byte[] data = FILES.get(key);
			if (data == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length); // -1: Content-Length 0
			exchange.getResponseBody().write(data);
		}
	}

	static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
