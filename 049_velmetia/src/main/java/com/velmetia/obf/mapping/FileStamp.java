package com.velmetia.obf.mapping;

import com.velmetia.codegen.util.Checksums;

import org.eclipse.core.resources.IFile;

public class FileStamp {

	private final long timestamp;
	private final long checksum;
	private final boolean inSync;

	/**
	 * A null argument becomes -1, the marker for unknown. A real value of -1 cannot be told apart
	 * from unknown.
	 */
	public FileStamp(Long timestamp, Long checksum, boolean inSync) {
		this.timestamp = timestamp == null ? -1L : timestamp.longValue();
		this.checksum = checksum == null ?  -1L : checksum.longValue();
		this.inSync = inSync;
	}

	/**
	 * @return the timestamp of last writing process
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the checksum
	 */
	public long getChecksum() {
		return checksum;
	}

	/**
	 * Checks if the file has been modified since the stamp was taken.
	 *
	 * The checksum is only calculated if the timestamp is unknown or differs.
	 *
	 * @param file
	 * @return true if the file has been modified
	 */
	public boolean isModified(IFile file) {
		if(timestamp == -1L) {
			// no timestamp known - compare the checksum
			return isChecksumChanged(file);
		} else {
			final long timestampInfo = file.getModificationStamp();
			// A matching timestamp is trusted without reading the file. Only a differing one costs
			// a checksum calculation.
			if(timestamp != timestampInfo) {
				return isChecksumChanged(file);
			}
			return false;
		}
	}

	/**
	 * When both timestamp and checksum are unknown, isModified always returns true.
	 */
	private boolean isChecksumChanged(IFile file) {
		if(checksum == -1L) {
			// we dont know if file has been modified
			return true;
		}
		long csum = Checksums.fileChecksum(file);
		if(checksum == csum)
			return false;
		return true;
	}

	/**
	 *
	 * @return true if file is okay for synchronization, false otherwise
	 */
	public boolean isInSync() {
		return inSync;
	}

	public char toSyncChar() {
		return isInSync() ? '1' : '0';
	}

	/**
	 * Only exactly "1" gives true; null or any other string gives false. This mirrors toSyncChar.
	 */
	public static boolean parseSyncFlag(String value) {
		return "1".equals(value) ? Boolean.TRUE : Boolean.FALSE; //$NON-NLS-1$
	}
}
