/*
 * Small static helpers that find this host's IPv4 address, read a stream fully and delete a
 * directory tree.
 */
package antu.tools;

import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 常用工具
 */
public class Util {
	/**
	 * 本机第一个非回环的IPv4地址,没有时为InetAddress.getLocalHost()的地址
	 */
	public static String getLocalIp() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Down and loopback interfaces are skipped, so a loopback address can come only
				// from the fallbacks below; the interface order depends on the operating system.
				if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address) return address.getHostAddress();
				}
			}
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception ex) {
			// Any failure during the lookup yields 127.0.0.1.
			return "127.0.0.1";
		}
	}

	/**
	 * 读出流的全部内容并关闭流
	 */
	public static byte[] streamToByte(InputStream inputStream) throws Exception {
		try (InputStream in = inputStream) {
			return in.readAllBytes();
		}
	}

	/**
	 * 删除文件夹及其内容
	 */
	public static boolean DeleteFolder(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			// Children are deleted first because File.delete fails on a non-empty directory.
			// listFiles returns null for a plain file or a missing path, so those are deleted
			// directly.
			for (File child : children) DeleteFolder(child.getPath());
		}
		// Only the top path's result is returned, so a child that could not be removed shows up as
		// false here.
		return file.delete();
	}
}
