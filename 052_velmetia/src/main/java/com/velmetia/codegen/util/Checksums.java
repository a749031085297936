/*
 * Computes CRC32 checksums of a workspace file, a string or any stream. Every path ends in
 * computeChecksum, which reads the stream in chunks into the checksum, closes the stream and
 * returns -1 after reporting any read failure.
 */
package com.velmetia.codegen.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * A collection of utility methods for generating checksums.
 */
public class Checksums {

  private static final String errorMessage = "Error calculating checksum.";

  /**
   * A file whose contents cannot be opened is reported and yields -1; CRC32 values are never
   * negative, so -1 cannot match a real checksum.
   */
  public static long fileChecksum(IFile file) {
    try {
      InputStream stream = file.getContents();
      return streamChecksum(stream);
    } catch (CoreException e) {
      com.velmetia.obf.reporting.ErrorReporter.getInstance().report(com.velmetia.obf.errors.ErrorCode.ErrorCategory.ERROR, errorMessage, e);
      return -1;
    }
  }

  public static long stringChecksum(String s) {
    // getBytes uses the platform default charset, so the same string can give different checksums
    // on platforms with different encodings.
    InputStream stream = new ByteArrayInputStream(s.getBytes());
    return streamChecksum(stream);
  }

  public static long streamChecksum(InputStream stream) {
    byte[] buf = new byte[4096];
    CRC32 c = new CRC32();
    return computeChecksum(stream, buf, c);
  }

  /**
   * The checksum is reset first, so an object reused between calls does not carry over earlier
   * input.
   */
  public static long computeChecksum(InputStream stream, byte[] buf, Checksum c) {
    c.reset();
    try {
      int len;
      while ((len = stream.read(buf, 0, buf.length)) != -1) {
        c.update(buf, 0, len);
      }
      return c.getValue();
    } catch (IOException e) {
      com.velmetia.obf.reporting.ErrorReporter.getInstance().report(com.velmetia.obf.errors.ErrorCode.ErrorCategory.ERROR, errorMessage, e);
      return -1;
    } finally {
      // The stream is closed on every path, including success, so callers must not read it
      // afterwards.
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          // do nothing
        }
      }
    }
  }

}
