/*
 * Stand-in for the maker's commons library (de.ixveza.platform.commons), which no registry
 * serves: the members that the analytics code calls. A client id is a random UUID kept in a file
 * of the given directory.
 */
package de.ixveza.platform.commons;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class CidUtils {

	private static final String CID_FILE = "cid";

	/** The client id stored in the directory, or null if there is none. */
	public static String loadGoogleAnalyticsCid(File directory) {
		File file = new File(directory, CID_FILE);
		try {
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** Creates a new client id and stores it in the directory; if it can't be stored, it is still returned. */
	public static String safeCreateCid(File directory) {
		String cid = UUID.randomUUID().toString();
		try {
			directory.mkdirs();
			Files.write(new File(directory, CID_FILE).toPath(), cid.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the id then lasts for this session only
		}
		return cid;
	}
}
