package antu;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Starts a stand-in from stubs/ in its own process, as `java stubs/NAME.java PORT ARGS`, and waits for its port. */
public final class Stubs {
	private Stubs() {
	}

	/** Starts the atp stand-in once in this JVM, with its data from dataDir (or stubs/atp), and points the settings at it. */
	public static void atp(String... dataDir) throws Exception {
		if (System.getProperty(ATP) == null) {
			int port = freePort();
			start("AtpServer", port, dataDir);
			System.setProperty(ATP, "http://127.0.0.1:" + port);
		}
	}

	public static final String ATP = "spring.cloud.discovery.client.simple.instances.atp[0].uri";

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static Process start(String name, int port, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "stubs/" + name + ".java", String.valueOf(port)));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 600 && process.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException(name + " did not start on port " + port);
	}
}
