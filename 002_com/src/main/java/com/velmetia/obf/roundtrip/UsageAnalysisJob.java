/*
 * Finds where behaviour code in the given files refers to model elements, and records those
 * references in the project's usage registry. doExecute turns each file into an AnalysisItem for
 * the request's language and puts all of them in one ItemQueue. Every worker created by runWorkers
 * draws from that queue, together with the root package. The per-worker maps from element to
 * usages are merged, and each usage is tied to the model element span that contains it, with its
 * offset made relative to that span. The registry then replaces the files' old usages with the
 * merged result.
 */
package com.velmetia.obf.roundtrip;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.codegen.jobs.UsageAnalysisJob.AnalysisItem;
import com.velmetia.codegen.jobs.UsageAnalysisJob.AnalysisRequest;
import com.velmetia.obf.analysis.AnalysisInput;
import com.velmetia.obf.elements.ElementResolver;
import com.velmetia.obf.elements.ParseDetails;
import com.velmetia.obf.jobs.ItemQueue;
import com.velmetia.obf.jobs.MappingJob;
import com.velmetia.language.TargetLanguage;
import com.velmetia.language.Usage;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.usages.UsageRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Element;

/**
 * The job that performs the high-level tasks necessary for analysing the code written in behaviour methods and
 * querying the actual elements to determine which ones are being referenced. Delegates the actual analysis to
 * the workers of {@link com.velmetia.codegen.jobs.UsageAnalysisJob}, setting up the appropriate payload and registering the results.
 */
public class UsageAnalysisJob extends MappingJob<AnalysisInput, Map<IFile, List<Element>>> {
  /**
   * Used both as the total when a plain monitor is converted and as the size of the single child,
   * so the worker step takes all of it.
   */
  public static final int PROGRESS_TOTAL = 30;

  public static class UsageJobCreator extends CommandParamsBase<UsageAnalysisJob, AnalysisInput> {
    @Override
    public UsageAnalysisJob create(AnalysisInput params) {
      return new UsageAnalysisJob(params);
    }
  }

  public UsageAnalysisJob(AnalysisInput params) {
    super("Analyse Usages", params);
  }

  @Override
  protected CommandKind getKind() {
    return CommandKind.BACKGROUND;
  }

  @SuppressWarnings({"deprecation", "unchecked", "rawtypes"})
  @Override
  protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
    final ErrorReporter errors = getErrorReporter();
    List<AnalysisItem> queueContents = new ArrayList<AnalysisItem>();
    //fill the queue
    TargetLanguage vl = ReversePlugin.getInstance().getValueAccessor(getParams().getLanguageId());
    for (Iterator<IFile> fileIt = getParams().getFiles().iterator(); fileIt.hasNext();) {
      IFile file = fileIt.next();
      AnalysisItem target = new AnalysisItem(vl, file);
      queueContents.add(target);
    }
    final ItemQueue<AnalysisItem> queue = new ItemQueue<AnalysisItem>(queueContents);
    SubMonitor progress;
    // A SubMonitor that is passed in is used as it is, keeping the caller's own tick allocation.
    if (monitor instanceof SubMonitor) {
      progress = (SubMonitor)monitor;
    } else {
      progress = SubMonitor.convert(monitor, PROGRESS_TOTAL);
    }
    SubMonitor useMonitor = progress.newChild(PROGRESS_TOTAL);
    useMonitor.subTask("Searching occurrences of structural elements in behaviour code.");
    final org.eclipse.uml2.uml.Package top = getParams().getRootPackage();

    //create workers
    @SuppressWarnings("deprecation")
    List results = runWorkers(new WorkerFactory<AnalysisRequest>() {
      // Each worker gets its own request over the same shared queue and root package.
      public AnalysisRequest createInput() {
        return new AnalysisRequest(queue, top);
      }

      public CommandParams createParams() {
        return createInput();
      }
    }, queue, errors, useMonitor);
    //compile results
    Map<Element, List<Usage>> usageMaps = new LinkedHashMap<Element, List<Usage>>();
    // Later lists are appended to the list stored first for the element; for example worker
    // results E→[u1] and E→[u2] merge into E→[u1, u2], kept in first-seen element order.
    for (Iterator<Map<Element, List<Usage>>> resultIt = results.iterator(); resultIt.hasNext(); ) {
      Map<Element, List<Usage>> next = resultIt.next();
      for (Iterator<Map.Entry<Element, List<Usage>>> entryIt = next.entrySet().iterator(); entryIt.hasNext();) {
        Map.Entry<Element, List<Usage>> entry = entryIt.next();
        Element element = entry.getKey();
        List<Usage> list = usageMaps.get(element);
        if (list == null) {
          usageMaps.put(element, entry.getValue());
        } else {
          list.addAll(entry.getValue());
        }
      }
    }
    //Resolve the element spanning each usage and make the usage's offset relative to it.
    //Usages without such an element are reported and dropped.
    ElementResolver eventBus = new ElementResolver();
    for (Iterator<Map.Entry<Element, List<Usage>>> iter = usageMaps.entrySet().iterator(); iter.hasNext();) {
      Map.Entry<Element, List<Usage>> entry = iter.next();
      List<Usage> list = entry.getValue(); 
      // Unresolved usages are collected here and removed after the loop, not while the list is
      // being iterated.
      Set<Usage> toBeRemoved = new LinkedHashSet<Usage>();
      for (Usage usage : list) {
        // At this point usage offsets are still absolute positions in the file.
        ParseDetails element = eventBus.resolve(usage.getFile(), usage.getOffset(), top);
        if (element == null) {
          errors.report(LogMessage.MODEL_ELEMENT_FOR_USAGE_NOT_FOUND, usage);
          toBeRemoved.add(usage);
        } else {
          usage.setDescription(element);
          // For example, a usage at offset 120 inside an element that starts at 100 becomes offset
          // 20.
          usage.setOffset(usage.getOffset() - element.getStart());
        }
      }
      list.removeAll(toBeRemoved);
    }
    UsageRegistry usageTracker = ReversePlugin.getInstance().getProjectHandler();
    // The old usages of exactly the analysed files are dropped first, so usages that have
    // disappeared from them do not remain.
    usageTracker.removeFiles(getParams().getFiles());
    usageTracker.registerUsages(usageMaps);
    
    // Returns OK even when usages were reported and dropped.
    return Status.OK_STATUS;
  }
}
