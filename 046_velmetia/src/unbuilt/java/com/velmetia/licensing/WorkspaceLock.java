package com.velmetia.licensing;

import com.velmetia.logging.LogMessage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.obf.logging.Logger2;

/**
 * One process-wide instance guards a lock file shared by all processes using the same temp
 * directory. Calls nest: only the first acquire takes the file lock, and only the matching last
 * release frees it.
 */
public class WorkspaceLock {

  /** error message if the lock could not be created */
  private static final String CREATE_ERROR_MESSAGE =
      "Error creating lock file for licensing. No cross-workspace locking available.";

  /** error message if the lock could not be released */
  private static final String RELEASE_ERROR_MESSAGE =
      "Error releasing lock file for licensing.";

  /** The lock file in the temporary directory. */
  private final File lockFile;

  private static WorkspaceLock instance;

  /** The opened lock file */
  private RandomAccessFile lockFileHandle;

  /** The file lock */
  private FileLock fileLock;

  /** The number of times {@link #acquire()} was called without matching calls
   *  to {@link #release()} */
  private int holdCount = 0;

  private WorkspaceLock() {
    lockFile = createLockFile();
  }

  public static synchronized WorkspaceLock getInstance() {
    if (instance == null) {
      instance = new WorkspaceLock();
    }
    return instance;
  }

  /** Returns our lock file (but doesn't open it yet) */
  private File createLockFile() {
    try {
      // The temporary file only locates the temp directory and is deleted at once. The lock file
      // has a fixed name so every process finds the same one.
      File file = File.createTempFile("umllab-temporary", "lock");
      file.delete();
      File folder = file.getParentFile();
      File lockFile = new File(folder, "umllab.lock");
      lockFile.deleteOnExit();

      return lockFile;
    } catch (IOException e) {
      logError(CREATE_ERROR_MESSAGE, e);
    }
    return null;
  }

  private void logError(
      final String message, final Exception e) {
    Logger2.getInstance().log(Severity.ERROR, message, e);
  }

  public synchronized void acquire() {
    // if the lock file could not be created let's not do anything
    if (lockFile == null) return;

    ++holdCount;

    // count nested locks, only the first one locks the file
    if (holdCount > 1) return;

    // ok, we now do the actual locking
    try {
      lockFileHandle = new RandomAccessFile(lockFile, "rwd");

      FileChannel lockFileChannel = lockFileHandle.getChannel();

      // Blocks until no other process holds the lock.
      fileLock = lockFileChannel.lock();

    } catch (IOException e) {
      logError(CREATE_ERROR_MESSAGE, e);
    }
  }

  public synchronized void release() {
    if (lockFile == null) return;

    // nothing was opened
    if (lockFileHandle == null) return;

    // see the nested lock vs. single release logic from acquire()
    --holdCount;
    if (holdCount > 0) return;

    // ok, no nesting, let's release the lock
    holdCount = 0;

    if (fileLock != null) {
      try {
        fileLock.release();
      } catch (IOException e) {
        logError(RELEASE_ERROR_MESSAGE, e);
      }
      fileLock = null;
    }

    try {
      lockFileHandle.close();
    } catch (IOException e) {
      logError(RELEASE_ERROR_MESSAGE, e);
    }

    lockFileHandle = null;
  }

}
