package com.velmetia.codegen.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Checksums of stored files, as the code details keep them to see whether a model file changed
 * since they were saved.
 */
public final class ChecksumUtil {

	private ChecksumUtil() {
	}

	/**
	 * Reads the stream to its end and returns the CRC32 of its bytes; the caller closes it.
	 */
	public static long checksum(InputStream inputStream) throws IOException {
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = inputStream.read(buffer)) != -1) {
			crc.update(buffer, 0, read);
		}
		return crc.getValue();
	}
}
