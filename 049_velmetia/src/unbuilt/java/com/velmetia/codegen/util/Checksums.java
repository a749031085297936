package com.velmetia.codegen.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import com.velmetia.obf.logging.ErrorMessages;
import com.velmetia.obf.logging.ErrorReporter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * CRC32 checksums returned as long. A real CRC32 lies in 0..4294967295, so -1 only ever means an
 * error that was already reported.
 */
public class Checksums {

  private static final String ERROR_MESSAGE = "Error calculating checksum."; //$NON-NLS-1$

  /**
   * Calculate checksum for a file.
   * @param file  the file.
   * @return the calculated checksum
   */
  public static long calculateFileChecksum(IFile file) {
    try {
      return calculateStreamChecksum(file.getContents());
    } catch (CoreException e) {
      ErrorReporter.getInstance().report(ErrorMessages.LogSeverity.ERROR, ERROR_MESSAGE, e);
      return -1;
    }
  }

  /**
   * Calculate checksum for string.
   * @param string source to calculate checksum for.
   * @return the calculated checksum
   */
  public static long calculateStringChecksum(String string) {
    // Bytes come from the platform default charset, so the same string can give different
    // checksums under different default encodings.
    InputStream inputStream = new ByteArrayInputStream(string.getBytes());
    return calculateStreamChecksum(inputStream);
  }

  /**
   * Calculate checksum for an input stream.
   * @param istream  an input stream to calculate checksum for.
   * @return the calculated checksum
   */
  public static long calculateStreamChecksum(InputStream istream) {
    byte[] buf = new byte[4096];
    Checksum sum = new CRC32();
    return calculateChecksum(istream, buf, sum);
  }

  /**
   * Resets sum first, so a reused Checksum starts fresh. istream is always closed, also on error.
   * buf only sets the size of each read chunk.
   */
  public static long calculateChecksum(InputStream istream, byte[] buf, Checksum sum) {
    sum.reset();

    try {
      int numRead;
      while ((numRead = istream.read(buf, 0, buf.length)) != -1) {
        sum.update(buf, 0, numRead);
      }
      return sum.getValue();
    } catch (IOException e) {
      ErrorReporter.getInstance().report(ErrorMessages.LogSeverity.ERROR, ERROR_MESSAGE, e);
    } finally {
      if (istream != null) {
        try {
          istream.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
    return -1;
  }
}
