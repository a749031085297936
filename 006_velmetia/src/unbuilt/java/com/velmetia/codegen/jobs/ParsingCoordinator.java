package com.velmetia.codegen.jobs;

import com.velmetia.obf.app.AppContext;
import com.velmetia.codegen.frontend.matching.FrontendResult;
import com.velmetia.obf.logging.LogEntry.MessageSeverity;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.modeling.kinds.DefaultModelKind;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.resources.ModelResource;
import com.velmetia.obf.resources.ModelResource.ResourceReadException;
import com.velmetia.obf.scm.ScmFolders;
import com.velmetia.obf.settings.FeatureFlags;
import com.velmetia.obf.settings.PreferenceStore;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tasks.CaseEntry;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map.Entry;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.uml2.uml.Package;

/**
 * Collects the resources' files, parses them on several parser jobs and maps them into the package
 * with one mapping job. While this runs, a usage threshold is set on one heap memory pool.
 */
public class ParsingCoordinator
{

  /**
   * Package that is being reverse engineered.
   */
  private final Package umlPackage;

  /**
   * Collection of files to parse and map.
   */
  private final Collection<ModelResource> resources;

  /**
   * Whether to check for differences between previously reverse engineered code and current model.
   */
  private final boolean checkDifferences;

  /**
   * Skip files located in SCM folders?
   */
  private final boolean excludeScmFolder;

  /**
   * Create an instance to parse the given collection of resources.
   * 
   * @param umlPackage
   *          Package that is being reverse engineered.
   * @param resources
   *          Collection of files to parse and map.
   * @param checkDifferences
   *          Whether to check for differences between previously reverse engineered code and
   *          current model.
   */
  public ParsingCoordinator(Package umlPackage, Collection<ModelResource> resources,
      boolean checkDifferences)
  {
    this.resources = resources;
    this.umlPackage = umlPackage;
    this.checkDifferences = checkDifferences;

    // Read once here, so a later preference change affects only coordinators created after it.
    this.excludeScmFolder = ReversePlugin.getInstance().getPreferenceStore().getBoolean(
        "com.velmetia.codegen.roundtrip.ExcludeSCMFolder", false);
  }

  /**
   * Parse the files of this operation's given resources to update the model graph.
   * 
   * @param messageLog
   *          Log for messages.
   * @param monitor
   *          SubMonitor to report progress to.
   * @return Result of concurrently parsing and mapping the given resources' contents.
   * @throws CoreException
   *           If the workspace operation collecting the files fails.
   */
  public RoundTripResult parseFiles(final ErrorReporter messageLog, final SubMonitor monitor)
      throws CoreException
  {
    // Sized for every resource, but skipped, unrefreshable or unreadable resources leave it
    // shorter.
    List<Entry<TextSource, FrontendResult>> files = new ArrayList<Entry<TextSource, FrontendResult>>(
        this.resources.size());

    // Initialize collection of files to parse.
    IWorkspaceRunnable collectFiles = new IWorkspaceRunnable()
    {

      @Override
      public void run(IProgressMonitor workspaceMonitor) throws CoreException
      {
        collectFiles(files, messageLog, SubMonitor.convert(workspaceMonitor));
      }

    };

    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    // Runs the collection as one workspace operation, so the refreshes it triggers are reported to
    // resource listeners as a batch rather than per file. It takes 2 ticks of the caller's
    // monitor.
    workspace.run(collectFiles, monitor.newChild(2));

    MemoryPressureMonitor monitorData = new MemoryPressureMonitor(files);
    // Null when no heap pool supports thresholds; the monitor is given the null as well.
    MemoryPoolMXBean pool = findHeapPool();
    monitorData.setMemoryPool(pool);

    try
    {
      return parseAndMap(monitorData, messageLog, monitor);
    }
    finally
    {
      // Reset the heap usage threshold set by findHeapPool().
      resetHeapThreshold(pool);
      // Runs even when parsing throws, so neither the collected entries nor the pool reference
      // outlive the run.
      monitorData.getData().clear();
      monitorData.setMemoryPool(null);
    }
  }

  /**
   * Use multiple Java threads to parse all of the files and map all the files' contents into the
   * UML model.
   * 
   * @param monitorData
   *          Listener that monitors the memory pressure while the files are parsed.
   * @param messageLog
   *          Log for messages.
   * @param monitor
   *          SubMonitor to report progress to.
   * @return Result of concurrently parsing and mapping the given resources' contents.
   */
  private RoundTripResult parseAndMap(
      final MemoryPressureMonitor monitorData, final ErrorReporter messageLog, final SubMonitor monitor)
  {
    final IEclipsePreferences preferences = ReversePlugin.getInstance()
        .getPreferences(umlPackage);
    final int parsingWorkEstimate = monitorData.getData().size();
    // One unit per 100 resources, rounded up: 250 resources give 3 and 0 resources give 0.
    final int mappingWorkEstimate = (int) Math.ceil(this.resources.size() / 100.0F);
    final int totalWorkEstimate = parsingWorkEstimate + mappingWorkEstimate;

    // PERCENT_TOTAL is 100 ticks per unit. With 40 collected files and 250 resources this is (40 +
    // 3) * 100 = 4300 ticks.
    monitor.beginTask("Parsing and Model Mapping",
        AbstractRoundTripOperation.PERCENT_TOTAL * totalWorkEstimate);
    List<RoundtripJob> roundtripJobs = new ArrayList<RoundtripJob>();
    // Passed to every job and joined below. A new object per call keeps this run's jobs apart from
    // those of any other run.
    final Object family = new Object();
    // Never more parser jobs than collected files. With no files, no parser job is scheduled, but
    // the mapping job still runs.
    final int numThreads = Math.min(parsingWorkEstimate, Runtime.getRuntime().availableProcessors());
    monitorData.setWorkerCount(numThreads);

    for (int i = 0; i < numThreads; ++i)
    {
      // Each job gets its own log made from the caller's context, so the jobs do not share one
      // log. The logs are merged into the caller's log after the join.
      ErrorReporter parsingMessageLog = ErrorReporter.create(messageLog.getContext());
      ParserJob parsingJob = new ParserJob(monitorData, preferences, monitor, family, parsingMessageLog);
      roundtripJobs.add(parsingJob);
      parsingJob.schedule();
    }
    ErrorReporter mappingMessageLog = ErrorReporter.create(messageLog.getContext());
    ModelUpdateJob mappingJob = new ModelUpdateJob(umlPackage, monitorData, checkDifferences, monitor, family, mappingMessageLog);
    try
    {
      roundtripJobs.add(mappingJob);
      mappingJob.schedule(20);
      {
        IJobManager manager = Job.getJobManager();

        try
        {
          // Waits for every parser job and the mapping job. Canceling the monitor cancels the
          // whole family and marks the monitor canceled, which the calling operation's cancel
          // checks then see.
          manager.join(family, monitor);
        }
        catch (OperationCanceledException e)
        {
          monitor.setCanceled(true);
          manager.cancel(family);
        }
        catch (InterruptedException e)
        {
          // Interrupted while waiting for the jobs; cancel them, wait until they have stopped,
          // keep the interrupt flag set and continue with their current results.
          monitor.setCanceled(true);
          manager.cancel(family);
          joinUninterruptibly(manager, family);
          Thread.currentThread().interrupt();
        }
      }

      // Pass the results of each job on to the caller's log
      for (RoundtripJob job : roundtripJobs)
      {
          // A job that has not finished, for example after an interrupted join, has no result yet.
          // It counts as OK so that its messages are still passed on.
          IStatus status = job.getResult();
          if (status == null)
          {
              status = Status.OK_STATUS;
          }
          ErrorReporter jobLog = job.getMessageLog();
          messageLog.log(jobLog.combine(status));
      }
      
      
      return mappingJob.getResults();
    }
    finally
    {
      mappingJob.clearResults();
    }
  }

  private static void joinUninterruptibly(final IJobManager manager, final Object family)
  {
    while (true)
    {
      try
      {
        manager.join(family, null);
        return;
      }
      catch (InterruptedException e)
      {
        // Keep waiting; the caller restores the interrupt flag.
      }
    }
  }

  /**
   * Collect the given resources as entries to parse, sorted by name.
   * 
   * @param entries
   *          Modifiable list to collect the collection of files to parse.
   * @param messageLog
   *          Report of any exceptions which occur while collecting the files.
   * @param monitor
   *          Progress monitor for any potential file refresh work.
   */
  private void collectFiles(List<Entry<TextSource, FrontendResult>> entries,
      ErrorReporter messageLog, SubMonitor monitor)
  {
    PreferenceStore preferenceStore = AppContext.getDefault().getSettings();
    // When the kind is already the default, the SCM check below is skipped. For other kinds it
    // runs only until it first turns the flag off.
    boolean isDefaultKind = preferenceStore.getConfiguration().getKind().equals(
        DefaultModelKind.DEFAULT);

    for (ModelResource resource : resources)
    {
      // Resources that do not adapt to an IFile skip the SCM and refresh checks but are still read
      // and added.
      Object file = resource.getAdapter(IFile.class);

      if (file instanceof IFile)
      {
        IFile iFile = (IFile) file;

        if (excludeScmFolder && ScmFolders.isInScmFolder(iFile))
        {
          messageLog.add(MessageSeverity.INFO, "Skipping file in SCM folder: " + iFile);
          continue;
        }

        if (!isDefaultKind && (isScmManaged(iFile) || ScmFolders.isInScmFolder(iFile)))
        {
          // Disable the feature once SCM use is detected.
          preferenceStore.setEnabled(FeatureFlags.ROUNDTRIP_WITHOUT_SCM, false);
          // Only switch the flag once per run
          isDefaultKind = true;
        }

        // Files out of sync with the file system are refreshed before their text is read, at one
        // tick each. A failed refresh logs its status and leaves the file out.
        if (!iFile.isSynchronized(IResource.DEPTH_INFINITE))
        {
          try
          {
            iFile.refreshLocal(IResource.DEPTH_INFINITE, monitor.newChild(1));
          }
          catch (CoreException e)
          {
            messageLog.log(e.getStatus());
            continue;
          }
        }
      }

      try
      {
        // The result half of each entry starts as null. A read error logs the path and leaves the
        // resource out.
        entries.add(new CaseEntry(new TextSource(resource), null));
      }
      catch (ResourceReadException readError)
      {
        messageLog.add(MessageSeverity.ERROR, "Error reading contents of '"
            + resource.getFullPath() + "'", readError);
      }
    } // Loop for each resource

    // Sort by file name
    Collections.sort(entries, new Comparator<Entry<TextSource, FrontendResult>>()
    {
        public int compare(
                Entry<TextSource, FrontendResult> elemA,
                Entry<TextSource, FrontendResult> elemB)
        {
            // Case-sensitive ordering by name. Collections.sort is stable, so equal names keep the
            // order of the resources.
            String nameA = elemA.getKey().getName();
            String nameB = elemB.getKey().getName();
            
            return nameA.compareTo(nameB);
        }
    });
    
  }

  /**
   * Check whether the given file's project is shared with a repository provider or its parent
   * folder contains an SCM folder.
   * 
   * @param iFile
   *          Selected file to check.
   * @return True if the project is shared or the parent folder of the given file indicates an SCM.
   */
  private boolean isScmManaged(IFile iFile)
  {
    final boolean isShared = RepositoryProvider.isShared(iFile.getProject());

    if (isShared)
    {
      return true;
    }

    // Only the file's direct parent folder is checked. A file directly in a project, whose parent
    // is not an IFolder, depends on the sharing check alone.
    IContainer parent = iFile.getParent();
    if (parent instanceof IFolder)
    {
      IFolder folder = (IFolder) parent;

      for (String scmFolder : ScmFolders.FOLDER_NAMES)
      {
        // Relative path, so exists() looks for a child of the parent folder with that name.
        Path path = new Path(scmFolder);

        if (folder.exists(path))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Find a heap memory pool that supports usage thresholds and set its usage threshold just below
   * its maximum size.
   * 
   * @return memory pool with the threshold set, or null if no such pool can be found.
   */
  private MemoryPoolMXBean findHeapPool()
  {
    List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
    // Only the first heap pool that supports thresholds gets one; any others stay untouched.
    for (final MemoryPoolMXBean pool : pools)
    {
      if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported())
      {
        // Above 1 GiB, 2 GiB gives 2147483648 - 209715200 = 1937768448 bytes. Otherwise 512 MiB
        // gives 536870912 * 0.9 = 483183820 bytes. An undefined maximum of -1 gives 0, which
        // leaves threshold checking off.
        long maxMemory = pool.getUsage().getMax();
        long threshold;
        // Above 1 GiB keep 200 MiB free, otherwise use 90% of the maximum.
        if (maxMemory > 1073741824L)
        {
          threshold = maxMemory - 209715200L;
        }
        else
        {
          threshold = (long) (maxMemory * 0.9);
        }
        pool.setUsageThreshold(threshold);
        return pool;
      }
    }
    return null;
  }

  /**
   * Disable memory monitoring if usage threshold was used previously.
   * 
   * @param monitoredPool
   *          Pool which was monitored for a threshold, or null if no monitoring should be reset.
   * @see #findHeapPool()
   */
  private void resetHeapThreshold(MemoryPoolMXBean monitoredPool)
  {
    if (monitoredPool != null)
    {
      // A threshold of zero turns usage threshold checking off for the pool.
      monitoredPool.setUsageThreshold(0L);
    }
  }
}
