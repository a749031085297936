/*
 * Finds where UML elements are used in the code of the requested files. One AnalysisItem per file
 * is put into a shared ItemQueue, and executeSubJobs runs sub-jobs built from that queue and the
 * request's package, each returning a map from element to code locations. The maps are merged,
 * each location is resolved to the model element containing it with its offset made relative to
 * that element's start, and unresolved locations are reported and dropped. Finally, the usage
 * cache receives the analysed files and the merged map.
 */
package com.velmetia.codegen.jobs;

import com.velmetia.obf.core.ModelRegistry;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.obf.execution.KeyedJobBase;
import com.velmetia.obf.jobs.ItemQueue;
import com.velmetia.codegen.jobs.AnalysisItem;
import com.velmetia.codegen.jobs.AnalysisRequest;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.model.ElementHolder;
import com.velmetia.obf.model.ElementLocator;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.request.UsageAnalysisRequest;
import com.velmetia.obf.targetlanguage.CodeLocation;
import com.velmetia.obf.targetlanguage.TargetLanguage;
import com.velmetia.obf.usages.UsageCacheListener;

import java.util.ArrayList;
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

public class UsageAnalysisJob2 extends KeyedJobBase<UsageAnalysisRequest, Map<IFile, List<Element>>>
{
    public static class UsageAnalysisJobFactory extends AbstractCommand.CommandParamsBase<UsageAnalysisJob2, UsageAnalysisRequest>
    {
        @Override
        public UsageAnalysisJob2 create(UsageAnalysisRequest request)
        {
            return new UsageAnalysisJob2(request);
        }
    }
    
    public UsageAnalysisJob2(UsageAnalysisRequest request)
    {
        super("Analyse Usages", request);
    }

    /**
     * Ticks allocated to the child monitor that covers the sub-jobs.
     */
    public static final int PROGRESS_WORK = 30;

    protected AbstractCommand.CommandKind getKind()
    {
        return AbstractCommand.CommandKind.BACKGROUND;
    }
    
    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable uiInfo)
    {
        final ErrorReporter messageLog = getErrorReporter();

        List<AnalysisItem> jobs = new ArrayList<AnalysisItem>();
        // One target language, looked up from the request's language id, is shared by every item.
        final TargetLanguage targetLanguage = ReversePlugin.getInstance().findAccessor(getParams().getLanguageId());
        for (IFile file : getParams().getFiles())
        {
            jobs.add(new AnalysisItem(targetLanguage, file));
        }
        // Every sub-job request refers to this same queue, so the sub-jobs draw their items from
        // one shared list.
        final ItemQueue<AnalysisItem> ji = new ItemQueue<AnalysisItem>(jobs);
        SubMonitor subMonitor;
        // An incoming SubMonitor is reused; any other monitor is converted with PROGRESS_WORK
        // ticks.
        if (monitor instanceof SubMonitor)
            subMonitor = (SubMonitor) monitor;
        else
            subMonitor = SubMonitor.convert(monitor, PROGRESS_WORK);
        SubMonitor child = subMonitor.newChild(PROGRESS_WORK);
        child.subTask("Searching occurrences of structural elements in behaviour code.");
        final org.eclipse.uml2.uml.Package umlPackage = getParams().getUmlPackage();
        // Each createRequest call builds a fresh AnalysisRequest around the shared queue and
        // package; the returned list holds one usage map per sub-job result.
        List<Map<Element, List<CodeLocation>>> usageLocations = executeSubJobs(
                new KeyedJobBase.RequestFactory<AnalysisRequest>()
                {
                    @Override
                    public AnalysisRequest createRequest()
                    {
                        return new AnalysisRequest(ji, umlPackage);
                    }
                }, ji, messageLog, child);
        // merge results into a single map
        Map<Element, List<CodeLocation>> allResults = new LinkedHashMap<Element, List<CodeLocation>>();
        // The first list seen for an element is stored as is and later lists are appended to it.
        // Example: A→[l1] from one sub-job and A→[l2] from another gives A→[l1, l2].
        for (Map<Element, List<CodeLocation>> result : usageLocations)
        {
            for (Map.Entry<Element, List<CodeLocation>> entry : result.entrySet())
            {
                Element owner = entry.getKey();
                List<CodeLocation> uses = allResults.get(owner);
                if (uses == null)
                {
                    allResults.put(owner, entry.getValue());
                } else
                {
                    uses.addAll(entry.getValue());
                }
            }
        }

        // determine appropriate model elements for the found usages
        ElementLocator lookup = ModelRegistry.getInstance().getElementLocator();
        { // keep context clean
            for (Map.Entry<Element, List<CodeLocation>> entry : allResults.entrySet())
            {
                List<CodeLocation> elementUsages = entry.getValue();
                // Unresolved locations are collected here and removed after the loop rather than
                // during the iteration.
                Set<CodeLocation> toRemove = new LinkedHashSet<CodeLocation>();
                for (CodeLocation codeLocation : elementUsages)
                {
                    ElementHolder holder = lookup.findElementAt(codeLocation.getFile(), codeLocation.getOffset(),
                            umlPackage);
                    if (holder == null)
                    {
                        messageLog.reportWithArguments(LogMessage.MODEL_ELEMENT_FOR_USAGE_NOT_FOUND,
                                new Object[]{codeLocation });
                        toRemove.add(codeLocation);
                    } else
                    {
                        codeLocation.setElementHolder(holder);
                        // translate occurrences offset to their element
                        codeLocation.setOffset(codeLocation.getOffset() - holder.getStart());
                    }
                }
                // An element whose usages all failed to resolve keeps its entry with an empty
                // list.
                elementUsages.removeAll(toRemove);
            }
        }

        // update the usage cache with the analysed files and the found usages
        UsageCacheListener modelFactory = ReversePlugin.getInstance().getModelFactory();
        // All requested files are passed to the cache, including those where no usages were found.
        modelFactory.updateFiles(getParams().getFiles());
        modelFactory.updateUsages(allResults);

        // Unresolved locations only produce log messages, so the job reports OK in every case that
        // returns normally.
        return Status.OK_STATUS;

    }

}
