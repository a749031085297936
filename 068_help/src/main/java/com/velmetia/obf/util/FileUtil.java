package com.velmetia.obf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads whole text files and streams as UTF-8.
 */
public class FileUtil {

	public static String readFile(File file) throws FileNotFoundException {
		try {
			return readStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static String readStream(InputStream in) throws IOException {
		return new String(Streams.readAll(in), StandardCharsets.UTF_8);
	}
}
