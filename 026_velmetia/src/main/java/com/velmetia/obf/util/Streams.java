/*
 * Reads an InputStream into a byte array in 1 KB chunks until end of stream. The stream is closed
 * in a finally block, whether reading succeeds or throws, so callers hand over ownership.
 */
package com.velmetia.obf.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Streams {
	
	public static byte[] readAll(final InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream o = new ByteArrayOutputStream(4096);
			byte[] buf = new byte[1024];
			int length = -1;
			while ((length = in.read(buf)) >= 0) {
				o.write(buf, 0, length);
			}
			return o.toByteArray();
		} finally {
			in.close();
		}
	}

}
