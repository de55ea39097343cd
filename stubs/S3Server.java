// Runs S3Proxy (org.gaul:s3proxy, its jar-with-dependencies copied to target/s3proxy/s3proxy.jar by the pom)
// on 127.0.0.1 with the in-memory jclouds provider, in this process so that its libraries stay apart from the service's.
// Run: java stubs/S3Server.java PORT ACCESS_KEY SECRET_KEY

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

public class S3Server {
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("s3proxy.endpoint", "http://127.0.0.1:" + args[0]);
		settings.setProperty("s3proxy.authorization", "aws-v2-or-v4");
		settings.setProperty("s3proxy.identity", args[1]);
		settings.setProperty("s3proxy.credential", args[2]);
		settings.setProperty("jclouds.provider", "transient");
		settings.setProperty("jclouds.identity", args[1]);
		settings.setProperty("jclouds.credential", args[2]);
		File file = File.createTempFile("s3proxy", ".properties");
		file.deleteOnExit();
		try (FileWriter writer = new FileWriter(file)) {
			settings.store(writer, null);
		}
		System.setProperty("LOG_LEVEL", "warn");
		URLClassLoader jar = new URLClassLoader(new URL[] { new File("target/s3proxy/s3proxy.jar").toURI().toURL() });
		Thread.currentThread().setContextClassLoader(jar);
		jar.loadClass("org.gaul.s3proxy.Main").getMethod("main", String[].class).invoke(null, (Object) new String[] { "--properties", file.getPath() });
	}
}
