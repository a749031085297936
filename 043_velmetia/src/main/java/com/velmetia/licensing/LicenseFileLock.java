/*
 * Provides one reentrant lock per process on a fixed-name file in the temp directory, so license
 * changes can be serialized across processes that use the same path. getInstance creates the
 * single instance lazily, and the constructor resolves the lock file once. If that fails, the file
 * is null and both acquireLock and releaseLock do nothing. Calls must be paired: a counter makes
 * nested acquires in this process cheap, and only the outermost release frees the lock.
 */
package com.velmetia.licensing;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;

/**
 * Utility class to simplify the cross-workspace locking for license modification
 * operations. 
 *
 */
public class LicenseFileLock {
	
	private static final String CREATE_ERROR_MESSAGE = "Error creating lock file for licensing. No cross-workspace locking available."; 
	private static final String RELEASE_ERROR_MESSAGE = "Error releasing lock file for licensing."; 
	private final File lockFile;
	private static LicenseFileLock instance;
	private RandomAccessFile randomAccessFile;
	private FileLock fileLock;
	
	private int lockCount = 0;
	
	
	private LicenseFileLock() {
		this.lockFile = createLockFile();
	}

	
	public static synchronized LicenseFileLock getInstance() {
		if (instance == null) {
			instance = new LicenseFileLock();
		}
		return instance;
	}
	
	
	private File createLockFile() {
		File lockFile;
		try {
			// A temp file is created and deleted only to learn the temp directory; the lock file
			// gets a fixed name there so every process finds the same path.
			File tempFile = File.createTempFile("umllab-temporary", "lock");
			tempFile.delete();
			File parent = tempFile.getParentFile();
			
			lockFile = new File(parent, "umllab.lock");
			lockFile.deleteOnExit();
		} catch (IOException e) {
			logError(CREATE_ERROR_MESSAGE, e);
			lockFile = null;
		}
		
		return lockFile;
	}
	
	private void logError(String message, Exception exception) {
		StatusLog.getCurrent().logWithException(Severity.ERROR, message, exception);
	}

	
	public synchronized void acquireLock() {
		if (lockFile == null) {
			//Couldn't create lock file.
			return;
		}
		
		// Only the first of nested acquires opens the file and blocks on the channel lock; later
		// calls just raise the count.
		lockCount++;
		if (lockCount > 1) {
			return;
		}
		
		try {
			randomAccessFile = new RandomAccessFile(lockFile, "rwd");
			fileLock = randomAccessFile.getChannel().lock();
		} catch (IOException e) {
			logError(CREATE_ERROR_MESSAGE, e);
		}

	}
	
	public synchronized void releaseLock() {
		if (lockFile == null) {
			//Couldn't create lock file.
			return;
		}
		
		if (randomAccessFile == null) {
			//No lock present
			return;
		}
		
		// After two acquires, the first release drops the count to 1 and returns; the second
		// reaches 0, releases the channel lock and then closes the file.
		lockCount--;
		if (lockCount > 0) {
			return;
		}
		
		lockCount = 0;
		
		if (fileLock != null) {
			try {
				fileLock.release();
			} catch (IOException e) {
				logError(RELEASE_ERROR_MESSAGE, e);
			}
			fileLock = null;
		}
		
		try {
			randomAccessFile.close();
		} catch (IOException e) {
			//log error
			logError(RELEASE_ERROR_MESSAGE, e);
		}
		randomAccessFile = null;
	}


}
