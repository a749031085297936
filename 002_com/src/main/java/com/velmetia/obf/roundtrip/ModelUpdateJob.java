package com.velmetia.obf.roundtrip;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.codegen.util.Checksums;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.frontend.AlwaysMatchResult;
import com.velmetia.obf.frontend.FrontendResult;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.util.ContentEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Element;

/**
 * Worker of a round trip that maps the parsed results of the queue to the UML model, batch by
 * batch, while the parse jobs fill the queue.
 */
public class ModelUpdateJob extends RoundtripJob {

	/**
	 * Used as the delay in milliseconds before the job runs again.
	 */
	private static final int BATCH_LIMIT = 500;

	private final org.eclipse.uml2.uml.Package model;
	private final MemoryPressureMonitor queue;
	private final boolean keepParsed;

	/**
	 * Accumulates over all runs of this job; set to null by clearResults.
	 */
	private RoundTripResult results;

	/**
	 * Changed resources collected by the most recent batch.
	 */
	private List<FileModel> batchChanged = new ArrayList<FileModel>();

	/**
	 * Thrown when memory stays short and nothing can be mapped to free it.
	 */
	private static class RoundTripException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * itemCount counts every queue slot consumed, matched or not; items holds only the matched
	 * results, so itemCount is never smaller than items.size().
	 */
	private static class Batch {

		final int itemCount;
		final List<FrontendResult> items;

		Batch(int count, List<FrontendResult> items) {
			this.itemCount = count;
			this.items = items;
		}
	}

	/**
	 * @param model the root package
	 * @param queue the queue of parsed results
	 * @param keepParsed whether the parsed results are kept in the result
	 * @param monitor the progress monitor shared by the jobs of the round trip
	 */
	public ModelUpdateJob(org.eclipse.uml2.uml.Package model, MemoryPressureMonitor queue, boolean keepParsed,
			IProgressMonitor monitor, Object family, ErrorReporter reporter) {
		super("Updating Model", monitor, family, reporter);
		this.model = model;
		this.queue = queue;
		this.keepParsed = keepParsed;
		this.results = new RoundTripResult();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IStatus status = Status.OK_STATUS;
		try {
			status = applyPendingChanges(monitor);
		} catch (RoundTripException e) {
			// The memory countdown ran out; both monitors are cancelled so the parser stops too.
			cancel(monitor);
			return new Status(IStatus.ERROR, "com.velmetia.codegen.reverse", "Not enough free memory available", e);
		}
		if (monitor.isCanceled()) {
			cancel(monitor);
			return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse", "Canceled Reverse Engineering.");
		}
		// Each run handles at most one batch, so the job reschedules itself until the level reaches
		// the end of the queue.
		if (queue.getLevel() != queue.getEntries().size()) {
			schedule(BATCH_LIMIT);
		}
		return status;
	}

	private void cancel(IProgressMonitor monitor) {
		monitor.setCanceled(true);
		// Also cancels the monitor shared with the other round trip jobs.
		getMonitor().setCanceled(true);
	}

	private IStatus applyPendingChanges(IProgressMonitor monitor) throws RoundTripException {
		IStatus status = Status.OK_STATUS;
		Batch items = takeBatch();
		if (items != null) {
			final int itemCount = items.items.size();
			SubMonitor mainMonitor = SubMonitor.convert(monitor,
					String.format("Mapping %s parsed files to the model", itemCount), 15);
			status = applyBatch(items, mainMonitor.newChild(15));
			// Recording reads the same list after the batch is applied, before it is cleared.
			recordParsed(items.items);
			items.items.clear();
			// The level advances by all consumed slots, not by the matched count.
			final int initialLevel = queue.getLevel();
			final int newLevel = initialLevel + items.itemCount;
			for (int i = initialLevel; i < newLevel; ++i) {
				// Processed entries are nulled to release memory; the list keeps its size so later
				// indexes stay valid.
				queue.getEntries().set(i, null);
			}
			queue.setLevel(newLevel);
		}
		return status;
	}

	/**
	 * Applies the batch to the UML model; the usage registry stays disabled meanwhile.
	 */
	private IStatus applyBatch(final Batch batch, final IProgressMonitor monitor) {
		try {
			ReversePlugin.getInstance().getProjectHandler().setEnabled(false);
			return TransactionUtils.executeRunnable(new Runnable() {
				@Override
				public void run() {
					applyToModel(batch.items, monitor);
				}
			}, "Apply changes to model").getStatus();
		} finally {
			ReversePlugin.getInstance().getProjectHandler().setEnabled(true);
		}
	}

	private void applyToModel(List<FrontendResult> items, IProgressMonitor monitor) {
		// A proxy model cannot be updated; the monitor is cancelled and nothing is applied.
		if (model.eIsProxy()) {
			monitor.setCanceled(true);
			return;
		}
		final long start = System.currentTimeMillis();
		ReversePlugin.getInstance().getCodeGenerator().resolvePackage(model, items, getReporter(), true, monitor);
		final long stop = System.currentTimeMillis();
		getReporter().report(LogMessage.ROUNDTRIP_OPERATION_MODEL_MAPPING_SUMMARY, stop - start);
	}

	/**
	 * Records the parsed results and sorts their resources into the result.
	 */
	private void recordParsed(List<FrontendResult> items) {
		final Map<FileModel, List<Element>> matched = results.getElementsByResource();
		for (FrontendResult result : items) {
			FileModel resource = resourceOf(result);
			if (resource != null) {
				final boolean failure = result.isComplete();
				final boolean match = result.isMatch();
				recordFile(resource, failure, match, result instanceof AlwaysMatchResult);
				if (match) {
					matched.put(resource, AbstractRoundTripOperation.elementsOf(result));
				}
				// The parse figures are accumulated only when the parsing summary is enabled.
				if (getReporter().isEnabled(LogMessage.ROUNDTRIP_OPERATION_PARSING_SUMMARY.getCategory())) {
					results.setDuration(results.getDuration() + result.getTarget().getLineNumber());
				}
			}
			if (keepParsed) {
				results.getSourceUnits().add(result);
			}
		}
		for (FileModel resource : batchChanged) {
			recordFile(resource, true, false, false);
		}
	}

	/**
	 * Records the file of a resource: as deleted, or with its current stamp and checksum.
	 */
	private void recordFile(FileModel resource, boolean recordContent, boolean match, boolean wasDeleted) {
		Object adapted = resource.getAdapter(IFile.class);
		if (!(adapted instanceof IFile)) {
			return;
		}
		IFile file = (IFile) adapted;
		// The deleted flag wins over recordContent.
		if (wasDeleted) {
			results.getFiles().add(file);
		} else if (recordContent) {
			long stamp = file.getModificationStamp();
			long checksum = Checksums.fileChecksum(file);
			results.getFileEntries().add(new ContentEntry<IFile, FileStamp>(file, new FileStamp(stamp, checksum, match)));
		}
	}

	private static FileModel resourceOf(FrontendResult result) {
		final TextSource target = result.getTarget();
		return target == null ? null : target.getReader();
	}

	/**
	 * Takes the next batch from the queue, or null when mapping waits for more parsed results.
	 */
	private Batch takeBatch() throws RoundTripException {
		// Index marks how far the queue has been handed out; level marks the first slot not yet mapped.
		final int queueFull = queue.getIndex();
		final int initialLevel = queue.getLevel();
		// While the queue is still filling, mapping waits for at least 100 parsed but unmapped
		// entries, unless memory runs short.
		if (queue.hasRemaining()) {
			final int parsingInProgress = queueFull - initialLevel;
			final int unmapped = parsingInProgress - queue.getActiveCount();
			if (unmapped < 100 && !queue.isOverThreshold()) {
				return null;
			}
		}
		final List<Map.Entry<TextSource, FrontendResult>> queueData = queue.getEntries();
		final List<FrontendResult> batchData = new ArrayList<FrontendResult>(queueData.size() - initialLevel);
		final List<FileModel> changedResources = new ArrayList<FileModel>();
		final List<FileModel> unchangedResources = new ArrayList<FileModel>();
		int batchSize = 0;
		for (int pos = initialLevel; pos < queueData.size(); ++pos) {
			FrontendResult result = queueData.get(pos).getValue();
			// A missing result is a hole in the queue: a parsed result of a later slot takes its place.
			if (result == null && pos < queueFull - queue.getActiveCount()) {
				for (int j = queueFull - 1, n = pos; j > n; --j) {
					Map.Entry<TextSource, FrontendResult> candidate = queueData.get(j);
					result = candidate.getValue();
					if (result != null) {
						queueData.set(j, queueData.get(pos));
						queueData.set(pos, candidate);
						break;
					}
				}
			}
			if (result == null) {
				final int batchBuffered = batchData.size();
				// With fewer than 100 results buffered a gap either waits for more data or, under
				// memory pressure, flushes. With 100 or more buffered, the batch is closed.
				if (batchBuffered < 100) {
					if (queue.isOverThreshold()) {
						if (0 == batchBuffered) {
							// Nothing can be flushed, so garbage collection is requested. Once the
							// countdown expires, an exception aborts the run instead of waiting forever.
							System.gc();
							if (queue.consumeAttempt()) {
								throw new RoundTripException();
							}
							return null;
						} else {
							final int pending = queueData.size() - pos;
							getReporter().report(ErrorCategory.WARNING, String.format(
									"Low memory: mapping %s parsed files early, %s files pending.", batchBuffered, pending));
						}
						break;
					} else {
						return null;
					}
				}
				break;
			}
			// Counts matched and unmatched results alike; this becomes Batch.itemCount.
			batchSize += 1;
			if (result.isMatch()) {
				batchData.add(result);
			} else {
				FileModel resource = resourceOf(result);
				if (resource != null) {
					if (result.isComplete()) {
						changedResources.add(resource);
					} else {
						unchangedResources.add(resource);
					}
				}
			}
		}
		queue.resetRemaining();
		results.getChangedResources().addAll(changedResources);
		batchChanged = changedResources;
		results.getUnchangedResources().addAll(unchangedResources);
		return new Batch(batchSize, batchData);
	}

	/**
	 * @return the round trip result
	 */
	public RoundTripResult getResults() {
		return results;
	}

	public void clearResults() {
		this.results = null;
	}
}
