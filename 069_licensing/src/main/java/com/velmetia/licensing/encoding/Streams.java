/*
 * Reads an input stream to its end in 1024-byte chunks and returns all the bytes. The finally
 * block closes the source even when a read fails.
 */
package com.velmetia.licensing.encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Streams {

    public static byte[] readAll(InputStream source) throws IOException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[1024];
            int l = -1;

            while ((l = source.read(buffer)) >= 0) {
                os.write(buffer, 0, l);
            }
            return os.toByteArray();
        } finally {
            source.close();
        }
    }

}
