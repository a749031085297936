package com.velmetia.codegen.jobs;

import com.velmetia.obf.content.FileContent;
import com.velmetia.obf.core.CaseEntry;
import com.velmetia.obf.identity.IdOperations;
import com.velmetia.codegen.frontend.matching.FrontendResult;
import com.velmetia.codegen.frontend.matching.MatchedResult;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.report.ProblemType;
import com.velmetia.obf.resources.ModelResource;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.source.TextSource;
import com.velmetia.editing.TransactionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Roundtrip worker that performs the UML model update and matching operations. 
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
  private List<ModelResource> batchChanged = new ArrayList<ModelResource>();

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
   * Creates a new job. 
   * 
   * @param model Package root
   * @param queue the parsed results queue
   * @param keepParsed indicates whether the parsed files should be kept
   * @param monitor progress monitor
   */
  public ModelUpdateJob(org.eclipse.uml2.uml.Package model, MemoryPressureMonitor queue, 
      boolean keepParsed, IProgressMonitor monitor, Object target, ErrorReporter messageLog) {
    super("Updating Model", monitor, target, messageLog);
    this.model = model;
    this.queue = queue;
    this.keepParsed = keepParsed;
    this.results = new RoundTripResult(); 
  }

  /**
   * The job main worker process
   * 
   * @param monitor progress monitor
   * @return operation status
   */
  @Override
  protected IStatus run(IProgressMonitor monitor) {

    // apply pending changes to model: 
    IStatus status = Status.OK_STATUS;
    try { 
      status = applyPendingChanges(monitor);
    } catch(RoundTripException e) { 
      // A RoundTripException means the memory countdown ran out; both monitors are cancelled so
      // the parser stops too.
      cancel(monitor);
      return new Status(IStatus.ERROR, "com.velmetia.codegen.reverse",
          "Not enough free memory available", e);
    }

    // check for cancel: 
    if(monitor.isCanceled()) {
      cancel(monitor);
      return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse",
          "Canceled Reverse Engineering.");
    }

    // reschedule while entries of the queue remain unmapped: 
    if(queue.getLevel() != queue.getData().size()) { 
      // Each run handles at most one batch, so the job reschedules itself until the level reaches
      // the end of the queue.
      schedule(BATCH_LIMIT); 
    }

    return status;
  }

  private void cancel(IProgressMonitor monitor) { 
    monitor.setCanceled(true);
    // Also cancels the monitor given at construction, which is shared with the other roundtrip
    // jobs.
    getMonitor().setCanceled(true);
  }

  private IStatus applyPendingChanges(IProgressMonitor monitor) 
      throws RoundTripException {

    IStatus status = Status.OK_STATUS;
    Batch items = takeBatch();
    if(items != null) { 

      final int itemCount = items.items.size();
      SubMonitor mainMonitor = SubMonitor.convert(monitor, String.format(RoundtripMessages.ModelMappingJob_1, itemCount), 15);
      status = applyBatch(items, mainMonitor.newChild(15));
      // Recording runs after the batch is applied, and reads the same list before it is cleared.
      recordParsed(items.items);

      items.items.clear();

      // we are done with the current slice, increase the queue level
      final int initialLevel = queue.getLevel();
      // The level advances by all consumed slots, not by the matched count: level 200 with 30
      // slots consumed, 12 matched, gives 230.
      final int newLevel = initialLevel + items.itemCount;

      // release the entries of the processed slice
      for(int i = initialLevel; i < newLevel; ++i) {
        // Processed entries are nulled to release memory; the list keeps its size so later indexes
        // stay valid.
        queue.getData().set(i, null);
      }

      queue.setLevel(newLevel);
    }

    return status;
  }

  /**
   * Applies the given batch to the UML model. 
   */
  private IStatus applyBatch(final Batch batch, final IProgressMonitor monitor) { 

    try { 
      // The model factory stays disabled while the batch is applied and is re-enabled in finally
      // even if the update throws.
      ReversePlugin.getInstance().getModelFactory().setEnabled(false);
      return TransactionUtils.executeRunnable(new Runnable() { 
        @Override
        public void run() {
          applyToModel(batch.items, monitor);
        }
      }, "Apply changes to model").getStatus();
    } finally { 
      ReversePlugin.getInstance().getModelFactory().setEnabled(true);
    }
  }

  /**
   * Internal operation to actually update the UML model. 
   * 
   * @param items items that will be mapped to the model. 
   * @param monitor a progress monitor
   */
  private void applyToModel(List<FrontendResult> items, IProgressMonitor monitor) {

    // A proxy model cannot be updated; the monitor is cancelled and nothing is applied.
    if (model.eIsProxy()) {
      monitor.setCanceled(true);
      return;
    }

    mapMatchedElements(items, monitor);

    final long start = System.currentTimeMillis();
    // update the model
    ReversePlugin.getInstance().getResourceFactory().updateModel(model, items, getMessageLog(), true, monitor);

    final long stop = System.currentTimeMillis();

    // report the time spent on the model mapping:
    getMessageLog().report(LogMessage.ROUNDTRIP_OPERATION_MODEL_MAPPING_SUMMARY, new Object[] { stop - start });
  }

  /**
   * Maps the matched elements on the uml model
   * 
   * @param items items that will be mapped to the model
   * @param monitor The monitor to listen for cancellation
   */
  void mapMatchedElements(List<FrontendResult> items, IProgressMonitor monitor) {

    List<ModelResource> elements = new ArrayList<ModelResource>();
    for (FrontendResult element : items) {

      if (!element.isMatch()) { 
        continue; 
      }
        
      // MatchedResult entries, which the parser creates for empty sources, register no resource.
      if ((element instanceof MatchedResult)) {
        continue;
      }

      elements.add(element.getElement().getResource());
    }

    try {
      // register the resources of the matched elements
      IdOperations.RegisterMatched matchedElements = new IdOperations.RegisterMatched(model, elements);
      OperationExecutor.getInstance().executeOperation(matchedElements, monitor);
    } catch (OperationExecutor.OperationException ex) {
      // A registration failure is logged and the model update still goes ahead.
      getMessageLog().log(ex.getStatus());
    }
  }

  /**
   * Internal helper to record the parsed frontend results and sort the results 
   * into unchanged/changed/deleted resources in the result object. 
   * 
   * @param items the parsed frontend results
   */
  private void recordParsed(List<FrontendResult> items) { 

    final Map matched = results.getElements();

    for(FrontendResult result : items) { 

      ModelResource resource = result.getElement().getResource();
      if(resource != null) { 

        final boolean failure = result.isFlagged();
        final boolean match = result.isMatch();

        recordFile(resource, failure, match, result instanceof MatchedResult);

        // store already matched elements: 
        if(match) { 
          matched.put(resource, AbstractRoundTripOperation.elementsOf(result));
        }

        // accumulate the parse figures when the parsing summary is enabled
        if (getMessageLog().isEnabled(
            LogMessage.ROUNDTRIP_OPERATION_PARSING_SUMMARY.getId())) {
          // Adds each element's parse size to the stored duration, and only when the parsing
          // summary is enabled.
          final long duration = results.getDuration() + result.getElement().getParseSize();
          results.setDuration(duration);
        }
      }

      // store the parsed result for reporting: 
      if(keepParsed) { 
        results.getParsedFiles().add(result); 
      }
    }

    // record the files of the flagged resources:
    for(ModelResource resource : batchChanged) {
      recordFile(resource, true, false, false);
    }
  }

  /**
   * Helper to record the file content of a model resource. 
   * 
   * @param resource the resouce to store the file content for 
   * @param recordContent indicates if the content should be recorded
   * @param match indicates if the file has been matched
   * @param wasDeleted indicates the file was deleted
   */
  private void recordFile(ModelResource resource, boolean recordContent, 
      boolean match, boolean wasDeleted) {

    Object adapted = resource.getAdapter(IFile.class);
    // Resources that cannot be adapted to a file are ignored.
    if (!(adapted instanceof IFile)) {
      return;
    }

    IFile file = (IFile)adapted;
    // The deleted flag wins over recordContent; a deleted file gets no content entry.
    if(wasDeleted) { 
      results.getDeletedFiles().add(file);
    } else if(recordContent) { 

      long stamp = file.getModificationStamp();
      long checksum = com.velmetia.codegen.util.FileChecksums.compute(file);

      FileContent content = new FileContent(stamp, checksum, match);
      CaseEntry entry = new CaseEntry(file, content);

      results.getFileWrites().add(entry);
    }
  }

  /** 
   * Internal helper to retrieve the next batch from the queue. 
   * 
   * @return the current batch data.
   */
  private Batch takeBatch() throws RoundTripException { 

    // Index marks how far the queue has been filled; level marks the first slot not yet mapped.
    final int queueFull = queue.getIndex();
    final int initialLevel = queue.getLevel();

    // if the queue is still filling up we should not take items from it, except if our memory pressure 
    // situation is so bad that we must free up some memory. 
    if(queue.hasRemaining()) { 

      // estimate if we are allowed to refill: 
      final int parsingInProgress = queueFull - initialLevel;
      final int unmapped = parsingInProgress - queue.getActiveCount();
      // While the queue is still filling, mapping waits for at least 100 parsed but unmapped
      // entries, unless memory runs short. E.g. index 250, level 100, 60 active gives 90 unmapped,
      // so it waits.
      if(unmapped < 100 && false == queue.isThresholdExceeded()) { 
        return null;
      }
    }

    final List<Map.Entry<TextSource,FrontendResult>> queueData = queue.getData();
    final List<FrontendResult> batchData = new ArrayList<FrontendResult>(queueData.size() - initialLevel);

    final List<ModelResource> changedResources = new ArrayList<ModelResource>();
    final List<ModelResource> unchangedResources = new ArrayList<ModelResource>();

    int batchSize = 0;
    for(int pos = initialLevel; pos < queueData.size(); ++pos) { 

      // try to fill the file with the current slot: 
      FrontendResult result = queueData.get(pos).getValue();

      // if the result is missing, we have a hole in the queue. try to 
      // find a substitute in a later slot. 
      if(result == null && pos < queueFull - queue.getActiveCount()) {

        for(int j = queueFull - 1, n = pos; j > n; --j) { 

          Map.Entry<TextSource,FrontendResult> candidate = queueData.get(j); 
          result = candidate.getValue();
          if(result != null) { 

            // we found a result, swap it with the current position: 
            queueData.set(j, queueData.get(pos));
            queueData.set(pos, candidate);

            break;
          }
        }
      }

      if(result == null) {
        // constrain buffer count: 
        final int batchBuffered = batchData.size();
        // A gap with fewer than 100 results buffered either waits for more data or, under memory
        // pressure, flushes. With 100 or more buffered, the batch is closed.
        if(batchBuffered < 100) {

          // if the threshold is exceeded, attempt to recover memory by flushing
          // the current items: 
          if(queue.isThresholdExceeded()) { 

            // nothing to flush, try to free memory: 
            if(0 == batchBuffered) { 

              // Nothing can be flushed, so garbage collection is requested. Once the countdown
              // expires, an exception aborts the run instead of waiting forever.
              System.gc();

              if(queue.tickCountdown()) { 
                // we detected a deadlock now throw an exception to attempt recovery. 
                throw new RoundTripException();
              }
              return null;
            } else { 

              // try to refill, but warn that we may be out of memory
              final int pending = queueData.size() - pos;
              String message = String.format(RoundtripMessages.ModelMappingJob_4, batchBuffered, pending);
              getMessageLog().message(ProblemType.MessageSeverity.WARNING, message);
            }

            break;
          } else { 
            // there is still free memory available, wait for more data: 
            return null; 
          }
        }

        break; 
      }

      // Counts matched and unmatched results alike; this becomes Batch.itemCount.
      batchSize += 1;

      // add the result to the buffer: 
      if(result.isMatch()) { 
        batchData.add(result); 
      } else { 

        // buffer unprocessed resources for recording: 
        ModelResource resource = result.getElement().getResource();
        if(resource != null) { 

          if(result.isFlagged()) { 
            changedResources.add(resource); 
          } else { 
            unchangedResources.add(resource); 
          }
        }
      }
    }

    // reset countdown:
    queue.resetCountdown();

    results.getChangedResources().addAll(changedResources);
    batchChanged = changedResources;
    results.getUnchangedResources().addAll(unchangedResources);

    return new Batch(batchSize, batchData);
  }

  /**
   * @return the roundtrip result
   */
  public RoundTripResult getResults() {
    return results;
  }

  /**
   * Clear roundtrip result
   */
  public void clearResults() {
    this.results = null;
  }
}
