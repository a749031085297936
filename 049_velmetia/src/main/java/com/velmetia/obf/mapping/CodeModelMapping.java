/*
 * Keeps an insertion-ordered map from workspace files to FileStamp values for one UML package, and
 * writes that map as a single string into an annotation on the package. recordFile and
 * recordFileStamp read a file's modification stamp and checksum and pass them through putEntry to
 * putStamp. Each mutator sets a dirty flag, which save checks before doing any work. save persists
 * either directly or in a short-priority job, and optionally inside
 * TransactionUtils.executeRunnable. reconcile merges the entries parsed from the stored annotation
 * with a caller-supplied map of current values and sets the added and removed flags. Mutators lock
 * the instance, and persist takes its snapshot under the same lock.
 */
package com.velmetia.obf.mapping;

import com.velmetia.codegen.util.Checksums;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.emf.util.BundleJob;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Maps source files to their stamps (timestamp, checksum and sync state).
 *
 * The mapping is serialized as a single string value and stored as an
 * annotation of the model package.
 */
public class CodeModelMapping {

	/**
	 * ENTRY_SEPARATOR ends both the path and each record, so one serialized entry reads
	 * path;checksum/syncchar; for example /p/A.java;42/1; for checksum 42 in sync.
	 */
	public static final String ENTRY_SEPARATOR = ";";
	public static final String PATH_SEPARATOR = "/";
	@Deprecated
	public static final String VALUE_SEPARATOR = ":";

	/**
	 * Used as the job name and also as the label for the transaction runnable in persistOnThread.
	 */
	private static final String JOB_NAME = "Persist Code-Model-Mapping";

	@Deprecated
	public static final String ROUND_TRIP_TYPE = "com.velmetia.codegen.RoundTripInformation"; //$NON-NLS-1$

	private static final String ASSOCIATED_KEY = "AssociatedSourceCode"; //$NON-NLS-1$

	private final org.eclipse.uml2.uml.Package modelPackage;
	private final Map<IFile, FileStamp> stamps;

	private boolean added;
	private boolean removed;

	/**
	 * Every mutator sets this flag. persist clears it in the same synchronized block that copies
	 * the entries.
	 */
	private boolean changed = false; //has the mapping changed since it was last persisted?

	/**
	 * Package-private; MappingAdapter creates one lazily for the package it is attached to.
	 */
	CodeModelMapping(org.eclipse.uml2.uml.Package modelPackage) {
		this.modelPackage = modelPackage;
		stamps = new LinkedHashMap<IFile, FileStamp>();
	}

	/**
	 *
	 * @return a unmodifiable map containing infos
	 */
	public Map<IFile, FileStamp> getStamps() {
		// Read-only view that is still backed by the live map, so later puts show through it.
		return Collections.unmodifiableMap(stamps);
	}

	public org.eclipse.uml2.uml.Package getPackage() {
		return modelPackage;
	}

	/**
	 * deletes the info
	 *
	 * @param file
	 */
	public synchronized void removeFile(IFile file) {
		// Marks the mapping dirty only when an entry was actually removed, so removing an unknown
		// file does not cause a later save to write.
		if (stamps.remove(file) != null)
			changed = true;
	}

	/**
	 * generates a new info and stores the information about the file
	 * @param file
	 */
	public void recordFile(IFile file) {
		recordFileStamp(file, true);
	}

	/**
	 * Passing inSync false records the file's current stamp while flagging it as not fit for
	 * synchronization.
	 */
	public void recordFileStamp(IFile file, boolean inSync) {
		long modificationStamp = file.getModificationStamp();
		long checksum = Checksums.fileChecksum(file);
		putEntry(file, modificationStamp, checksum, inSync);
	}

	/**
	 * A null timestamp or checksum becomes -1 inside FileStamp, which FileStamp treats as unknown.
	 */
	public synchronized void putEntry(IFile file, Long timestamp,
			Long checksum, boolean inSync) {
		putStamp(file, new FileStamp(timestamp, checksum, inSync));
	}

	/**
	 * Replacing a stamp counts as a change even when the new stamp equals the old one.
	 */
	public synchronized  void putStamp(IFile file, FileStamp stamp) {
		changed = true;
		stamps.put(file, stamp);
	}

	public boolean isAdded() {
		return added;
	}

	public boolean isRemoved() {
		return removed;
	}

	/**
	 * Returns at once when nothing changed since the last persist. With async, the same work runs
	 * later on a scheduled job instead of on the caller's thread.
	 */
	public void save(boolean async, final boolean background) {
		if(!changed)
			return;
		if(async) {
			// BundleJob is bound to the CodegenPlugin default instance; the job always reports OK,
			// even if persisting throws.
			Job job = new BundleJob(CodegenPlugin.getDefault(), JOB_NAME) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					persistOnThread(background);
					return Status.OK_STATUS;
				}
			};
			job.setPriority(Job.SHORT);
			job.schedule();
		} else {
			persistOnThread(background);
		}
	}

	private void persistOnThread(boolean background) {
		// background routes persist through TransactionUtils.executeRunnable; otherwise persist
		// runs directly on the current thread.
		if(background) {
			TransactionUtils.executeRunnable(new Runnable() {
				public void run() {persist();}}, JOB_NAME);
		} else {
			persist();
		}
	}

	/**
	 * Writes null into the annotation when the map is empty; otherwise it writes one record per
	 * file in map order.
	 */
	private void persist() {
		Map<IFile, FileStamp> stampMap = getStamps();
		String data;
		if(!stampMap.isEmpty()) {
			final StringBuilder builder = new StringBuilder(500);
			final Entry<IFile, FileStamp>[] entries;
			// Copying the entries and clearing the flag together means a put after the snapshot
			// sets the flag again, and that entry is written by the next save.
			synchronized (this) {
				entries = stampMap.entrySet().toArray(new Entry[stampMap.size()]);
				changed = false;
			}
			// The timestamp is not serialized; only the path, checksum and sync character are
			// written.
			for (Entry<IFile, FileStamp> entry : entries) {
				final IFile file = entry.getKey();
				final FileStamp stamp = entry.getValue();
				builder.append(file.getFullPath().toString());
				builder.append(ENTRY_SEPARATOR);
				builder.append(stamp.getChecksum());
				builder.append(PATH_SEPARATOR);
				builder.append(stamp.toSyncChar());
				builder.append(ENTRY_SEPARATOR);
			}
			data = builder.toString();
		} else {
			// Clears the flag only if the map is still empty under the lock, so a put that raced
			// in after the check is not lost.
			synchronized (this) {
				if (stamps.isEmpty())
					changed = false;
			}
			data = null;
		}

		try {
			// The annotation is looked up by source, type and key before setAnnotation writes the
			// new value under the same source and key.
			UmlLabUtil.findAnnotation(modelPackage, false, "http://ns.ixveza.de/umllab/codegen", ROUND_TRIP_TYPE,
					ASSOCIATED_KEY);
			UmlLabUtil.setAnnotation(modelPackage, data, "http://ns.ixveza.de/umllab/codegen", ASSOCIATED_KEY);
		} catch (RuntimeException e) {
			// The flag is cleared together with the snapshot, so a failure while persisting marks
			// the mapping dirty again.
			changed = true;
			throw e;
		}
	}

	/**
	 * current maps each file to a timestamp and a sync flag. The stored annotation is parsed by
	 * CodeWritingManager.parseInfos into a checksum and a sync flag per file.
	 */
	public void reconcile(Map<IFile, Entry<Long,Boolean>> current) {
		Map<IFile, Entry<Long,Boolean>> stored = CodeWritingManager.parseInfos(UmlLabUtil.findAnnotation(modelPackage, false, "http://ns.ixveza.de/umllab/codegen", ROUND_TRIP_TYPE, ASSOCIATED_KEY));

		boolean currentEmpty = current.isEmpty();
		boolean storedEmpty = stored.isEmpty();
		// With both maps empty, neither the added nor the removed flag is touched.
		if(currentEmpty && storedEmpty) {
			// nothing to reconcile
			return;
		}
		// Stored entries are restored with timestamp -1, so FileStamp.isModified falls back to
		// comparing checksums.
		if(currentEmpty && !storedEmpty) {
			// only stored entries
			added = true;
			for (Entry<IFile, Entry<Long, Boolean>> entry : stored.entrySet()) {
				Entry<Long, Boolean> value = entry.getValue();
				Long checksum = value.getKey();
				Boolean inSync = value.getValue();
				putEntry(entry.getKey(), null, checksum, inSync);
			}
			return;
		}
		// Current entries get checksum -1, so isModified reports a change whenever the file's
		// timestamp differs from the recorded one.
		if(!currentEmpty && storedEmpty) {
			// only current entries
			removed = true;
			for (Entry<IFile, Entry<Long, Boolean>> entry : current.entrySet()) {
				Entry<Long, Boolean> value = entry.getValue();
				Long timestamp = value.getKey();
				Boolean inSync = value.getValue();
				putEntry(entry.getKey(), timestamp, null, inSync.booleanValue());
			}
			return;
		}

		// Only stored files are recorded here; a file present only in current is skipped. For
		// example, stored A=(42,true) and current A=(1000,false) give A the stamp (1000,42,true).
		for (Entry<IFile, Entry<Long, Boolean>> entry : stored.entrySet()) {
			IFile file = entry.getKey();
			Entry<Long, Boolean> value = entry.getValue();
			Long checksum = value.getKey();
			Boolean inSync = value.getValue();

			final Entry<Long, Boolean> e = current.get(file);
			final Long timestamp = e == null ? null : e.getKey();
			// A stored file with no current timestamp, or one of -1, sets added.
			if(timestamp == null || timestamp.longValue() == -1L) {
				added = true;
			}
			putEntry(file, timestamp, checksum, inSync);
		}
	}

	/**
	 * Marks the mapping dirty, so the next save writes a null annotation for the now empty map.
	 */
	public synchronized void clear() {
		changed = true;
		stamps.clear();
	}
}
