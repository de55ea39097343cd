/*
 * Exercises each file store type through one round trip: upload a fixed 3000-byte pattern,
 * download it as bytes and as a stream, check the recorded length, delete, and where folders exist
 * check that they are removed. FTP and SFTP run as in-process servers on a temporary folder;
 * MinIO, the "Yn" store and FastDFS run as stub processes. `store` picks the type by code, and the
 * password and third arguments carry a secret key, bucket or index depending on type. The FastDFS
 * stub and the application context are started once for the class and closed after.
 */
package antu.tools.FileStore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import antu.Application;
import antu.Stubs;
import antu.fdfs.FastDfsClient;

import io.minio.MinioClient;
import io.minio.StatObjectArgs;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

class FileStoreTest {
	/**
	 * Filled in `start` with i*7, so a shifted or truncated download cannot match.
	 */
	static final byte[] BYTES = new byte[3000];
	static ConfigurableApplicationContext context;
	/**
	 * Tracker and HTTP ports of the FastDFS stub, set once for the class and shared with the
	 * FastDFS test.
	 */
	static int fdfs, http;
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		for (int i = 0; i < BYTES.length; i++) BYTES[i] = (byte) (i * 7);
		Stubs.atp();
		fdfs = Stubs.freePort();
		do http = Stubs.freePort(); while (http == fdfs + 1);
		Stubs.start("FastDfsServer", fdfs, String.valueOf(http), "fdfsKey");
		// The context configures FastDfsClient with the same tracker, HTTP port and secret key the
		// stub was given.
		context = SpringApplication.run(Application.class, "--server.port=0", "--fastdfs.tracker_servers=127.0.0.1:" + fdfs,
				"--fastdfs.ngix_port=" + http, "--fastdfs.secret_key=fdfsKey");
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	static AtFileStore store(String type, int port, String ngixPort, String user, String password) {
		// Codes used here: "0" FastDFS, "1" FTP, "2" SFTP, "3" Yn, "4" MinIO, "5" host; only "3"
		// takes a server with an http scheme.
		String server = type.equals("3") ? "http://127.0.0.1" : "127.0.0.1";
		return AtFileStoreFactory.getFileStore(server, port, ngixPort, user, password, AtFileStoreType.getEnum(type));
	}

	/** Downloads key as bytes and as a stream with its length, then deletes it; a deleted key no longer downloads. */
	static void roundTrip(AtFileStore store, String key, boolean deletes) throws Exception {
		assertArrayEquals(BYTES, store.downloadFile(key));
		try (InputStream in = store.downloadStream(key)) {
			assertArrayEquals(BYTES, in.readAllBytes());
		}
		// The length is read after close, so it must hold the stream download's 3000 bytes.
		store.close();
		assertEquals(BYTES.length, store.getDownloadFileLength());
		assertTrue(store.deleteFile(key));
		// Yn passes false: its deleted key is not required to fail.
		if (deletes) assertThrows(Exception.class, () -> store.downloadFile(key));
	}

	/** The folder the nested upload made is found, removed, and then no longer found. */
	static void removesFolder(AtFileStore store) throws Exception {
		// "a/b" exists only because the nested upload created it.
		assertTrue(store.checkDirExist("a/b"));
		assertTrue(store.deleteDirectory("a/b"));
		assertFalse(store.checkDirExist("a/b"));
	}

	@Test
	void ftpCreatesAndRemovesNestedFoldersAndRefusesAReaderOrAWrongPassword() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		int port = Stubs.freePort();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftpUser");
		user.setPassword("ftpPass");
		user.setHomeDirectory(dir.toString());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		// Saved with no authorities, so this user can log in but not write.
		BaseUser reader = new BaseUser(); // may not write
		reader.setName("ftpRead");
		reader.setPassword("ftpPass");
		reader.setHomeDirectory(dir.toString());
		factory.getUserManager().save(reader);
		FtpServer server = factory.createServer();
		server.start();
		try {
			AtFileStore store = store("1", port, null, "ftpUser", "ftpPass");
			assertEquals("a/b/c.bin", store.uploadFile(BYTES, "a/b/c.bin", ".bin"));
			// The file lands under the user's home at the nested path, proving the missing folders
			// were made.
			assertArrayEquals(BYTES, Files.readAllBytes(dir.resolve("a/b/c.bin")));
			roundTrip(store, "a/b/c.bin", true);
			removesFolder(store);
			// The reader logs in, so this fails at the upload step with the upload-failure message
			// rather than a connection error.
			Exception failed = assertThrows(Exception.class, () -> store("1", port, null, "ftpRead", "ftpPass").uploadFile(BYTES, "d.bin", ".bin"));
			assertTrue(failed.getMessage().contains("上传FTP文件失败"), failed.getMessage());
			FtpStatistics statistics = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
			// Waits up to 5 s for the server's login count to drop, including the failed upload's
			// session.
			for (int i = 0; i < 50 && statistics.getCurrentLoginNumber() > 0; i++) Thread.sleep(100);
			assertEquals(0, statistics.getCurrentLoginNumber()); // every call logged out
			// A wrong password fails at connect/login, giving a different message than the
			// reader's refusal.
			Exception refused = assertThrows(Exception.class, () -> store("1", port, null, "ftpUser", "wrong").uploadFile(BYTES, "d.bin", ".bin"));
			assertTrue(refused.getMessage().contains("连接FTP服务器失败"), refused.getMessage());
		} finally {
			server.stop();
		}
	}

	@Test
	void sftpCreatesAndRemovesNestedFoldersAndRefusesAnUnknownHostOrAWrongPassword() throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> user.equals("sftpUser") && password.equals("sftpPass"));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Maps the SFTP root onto the temporary folder, so remote paths and local files line up.
		server.setFileSystemFactory(new VirtualFileSystemFactory(dir));
		server.start();
		String home = System.getProperty("user.home");
		// The client reads known_hosts under user.home, so pointing it at an empty folder makes
		// the server unknown at first.
		System.setProperty("user.home", dir.resolve("home").toString());
		try {
			AtFileStore store = store("2", server.getPort(), null, "sftpUser", "sftpPass");
			Exception unknown = assertThrows(Exception.class, () -> store.uploadFile(BYTES, "a/b/c.bin", ".bin"));
			assertTrue(unknown.getMessage().contains("登录FTP服务器失败"), unknown.getMessage());
			PublicKey key = server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
			// Known-hosts entries for a non-default port take the "[host]:port key" form.
			Files.writeString(Files.createDirectories(dir.resolve("home/.ssh")).resolve("known_hosts"), "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(key) + "\n");
			assertEquals("a/b/c.bin", store.uploadFile(BYTES, "a/b/c.bin", ".bin"));
			assertArrayEquals(BYTES, Files.readAllBytes(dir.resolve("a/b/c.bin")));
			roundTrip(store, "a/b/c.bin", true);
			removesFolder(store);
			Exception refused = assertThrows(Exception.class, () -> store("2", server.getPort(), null, "sftpUser", "wrong").uploadFile(BYTES, "d.bin", ".bin"));
			assertTrue(refused.getMessage().contains("登录FTP服务器失败"), refused.getMessage());
		} finally {
			System.setProperty("user.home", home);
			server.stop();
		}
	}

	@Test
	void hostStoreKeepsFilesUnderAntuWebAndRefusesClimbingOut() throws Exception {
		Files.createDirectories(dir.resolve("antu-web"));
		String userDir = System.getProperty("user.dir");
		// user.dir is two levels below the temporary folder, and the upload lands in that folder's
		// "antu-web/host-files".
		System.setProperty("user.dir", Files.createDirectories(dir.resolve("run/deep")).toString());
		try {
			AtFileStore store = store("5", 0, null, null, null);
			assertEquals("/host-files/c.bin", store.uploadFile(BYTES, "c.bin", ".bin"));
			assertArrayEquals(BYTES, Files.readAllBytes(dir.resolve("antu-web/host-files/c.bin")));
			roundTrip(store, "c.bin", true);
			// A ".." path is refused both for upload and download with the same rule message.
			for (Exception refused : List.of(assertThrows(Exception.class, () -> store.uploadFile(BYTES, "../x/c.bin", ".bin")),
					assertThrows(Exception.class, () -> store.downloadFile("../../run/x"))))
				assertEquals("文件路径不符合本地存储规范", refused.getMessage());
			// The refused upload left nothing outside the store folder.
			assertFalse(Files.exists(dir.resolve("antu-web/x")));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	void minioMakesTheBucketAndTypesTheObject() throws Exception {
		int port = Stubs.freePort();
		Process s3 = Stubs.start("S3Server", port, "minioKey", "minioSecret");
		try {
			// For MinIO the third argument is the bucket, which the upload creates.
			AtFileStore store = store("4", port, "antu-bucket", "minioKey", "minioSecret");
			assertEquals("a/c.txt", store.uploadFile(BYTES, "a/c.txt", ".txt"));
			MinioClient client = MinioClient.builder().endpoint("127.0.0.1", port, false).credentials("minioKey", "minioSecret").build();
			// A separate MinIO client confirms the ".txt" suffix set the object's content type to
			// text/plain.
			assertEquals("text/plain", client.statObject(StatObjectArgs.builder().bucket("antu-bucket").object("a/c.txt").build()).contentType());
			roundTrip(store, "a/c.txt", true);
		} finally {
			s3.destroy();
		}
	}

	@Test
	void ynStoreDownloadsByTheUploadAnswer() throws Exception {
		int port = Stubs.freePort();
		Process yn = Stubs.start("YnServer", port, "ynUser", "ynPass");
		try {
			AtFileStore store = store("3", port, "docs", "ynUser", "ynPass");
			// The given name is ignored; the store returns a JSON answer starting with the index,
			// and that whole answer is the download key.
			String answer = store.uploadFile(BYTES, "ignored", ".bin");
			assertTrue(answer.startsWith("{\"_index\":\"docs\""), answer);
			roundTrip(store, answer, false);
			// A plain "index/id" path is not an upload answer and is refused.
			Exception wrong = assertThrows(Exception.class, () -> store.downloadFile("docs/1"));
			assertEquals("路径错误", wrong.getMessage());
			assertThrows(Exception.class, () -> store("3", port, "docs", "ynUser", "wrong").uploadFile(BYTES, "x", ".bin"));
		} finally {
			yn.destroy();
		}
	}

	@Test
	void fastdfsStoreAndClientRoundTripWithTheSecretKey() throws Exception {
		// For FastDFS the password argument carries the secret key and the third the HTTP port.
		AtFileStore store = store("0", fdfs, String.valueOf(http), null, "fdfsKey");
		String id = store.uploadFile(BYTES, "ignored", ".bin");
		assertTrue(id.matches("group1/M00/00/00/\\w+\\.bin"), id);
		roundTrip(store, id, true);

		FastDfsClient client = FastDfsClient.getInstance();
		id = client.upload(BYTES, "txt");
		assertArrayEquals(BYTES, client.download(id));
		// A full URL on the HTTP port downloads the same file as the bare id.
		assertArrayEquals(BYTES, client.download("http://127.0.0.1:" + http + "/" + id));
		try (InputStream in = client.downloadStream(id)) {
			assertArrayEquals(BYTES, in.readAllBytes());
		}
		assertTrue(client.getSecretPath("fdfsKey", id).matches(id + "\\?token=[0-9a-f]{32}&ts=\\d+"));
		// A wrong secret key gives null, not an exception.
		assertNull(client.download(id, null, null, "wrongKey"));
		// Delete returns 0 on success; after it the download is null and a second delete reports a
		// nonzero code.
		assertEquals(0, client.delete(id));
		assertNull(client.download(id));
		assertTrue(client.delete(id) != 0);
	}
}
