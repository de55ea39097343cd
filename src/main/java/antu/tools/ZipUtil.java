/*
 * Extracts an in-memory zip archive entry by entry into a directory, creating folders as needed.
 */
package antu.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * zip解压
 */
public class ZipUtil {
	/**
	 * 解压到目录,内容不是zip时返回false
	 */
	public static boolean unZip(byte[] content, String destDir) {
		boolean found = false;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// Bytes that are not a zip yield no entry, so found stays false and the method
				// returns false.
				found = true;
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// An archive may list a file without a separate entry for its folder, so the
					// parent is created here.
					target.getParentFile().mkdirs();
					Files.write(target.toPath(), zip.readAllBytes());
				}
			}
		} catch (Exception ex) {
			// An error returns false even if earlier entries were already written.
			return false;
		}
		return found;
	}
}
