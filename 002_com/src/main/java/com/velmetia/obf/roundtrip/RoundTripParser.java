/*
 * Reads the resources of one round trip into source entries and maps them into a UML package using
 * parallel Eclipse jobs. parse first collects and sorts the entries inside a workspace runnable.
 * It then sets a heap usage threshold and hands the entries, through a MemoryPressureMonitor, to
 * one ParseJob per core and a single ModelUpdateJob, all joined as one job family. The threshold,
 * the shared entry list and the monitor's pool are reset in a finally once mapping ends, and the
 * update job's results are what parse returns.
 */
package com.velmetia.obf.roundtrip;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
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

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.constraints.ResourceFilter;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.frontend.FrontendResult;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.util.ContentEntry;

public class RoundTripParser {

    private final Package model;

    private final Collection<FileModel> resources;

    /**
     * Carries the flag the round trip operation passes as keepDebugInfo; here it is only forwarded
     * to the ModelUpdateJob.
     */
    private final boolean verify;

    /**
     * Read once per parser from the reverse plugin preferences, defaulting to false. When set,
     * files inside SCM folders are skipped entirely.
     */
    private final boolean excludeScmFolder;

    public RoundTripParser(final Package model, final Collection<FileModel> resources, final boolean verify) {
        this.resources = resources;
        this.model = model;
        this.verify = verify;
        this.excludeScmFolder =
                ReversePlugin.getInstance().getPreferences().getBoolean("com.velmetia.codegen.roundtrip.ExcludeSCMFolder", false);
    }

    public RoundTripResult parse(final ErrorReporter errorReporter, final SubMonitor monitor) throws CoreException {
        final List<Map.Entry<TextSource, FrontendResult>> sourceFileModels =
                new ArrayList<Map.Entry<TextSource, FrontendResult>>(resources.size());
        // Collection runs as a workspace runnable, so the local refreshes it may trigger are
        // batched into one workspace operation. It gets 2 units of the caller's monitor.
        ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {

            @Override
            public void run(final IProgressMonitor monitor1) throws CoreException {
                collectResources(sourceFileModels, errorReporter, SubMonitor.convert(monitor1));
            }

        }, monitor.newChild(2));
        // The chosen heap pool, which is null when no pool supports thresholds, is attached to the
        // monitor that shares the entry list with the jobs.
        final MemoryPressureMonitor memoryMonitor = new MemoryPressureMonitor(sourceFileModels);
        final MemoryPoolMXBean pool = setHeapThreshold();
        memoryMonitor.setPool(pool);
        try {
            return mapModel(memoryMonitor, errorReporter, monitor);
        } finally {
            resetHeapThreshold(pool);
            // Drops the references to the collected entries after mapping, whatever the outcome.
            memoryMonitor.getEntries().clear();
            memoryMonitor.setPool(null);
        }
    }

    private RoundTripResult mapModel(final MemoryPressureMonitor memoryMonitor, final ErrorReporter errorReporter,
            final SubMonitor monitor) {
        final IEclipsePreferences existingSuffixes =
                ReversePlugin.getInstance().getModelPreferences(model);
        final List<RoundtripJob> jobs = new ArrayList<RoundtripJob>();
        final Object rojFamily = new Object();
        final int todo = memoryMonitor.getEntries().size();
        // Work is 100 units per entry plus 100 per started block of 100 resources. For example,
        // 240 entries read from 250 resources give (240 + 3) * 100 = 24300.
        final int modelMapWork = todo + (int) Math.ceil(resources.size() / 100f);
        monitor.beginTask("Parsing and Model Mapping", modelMapWork * 100);
        // One parse job per available processor, but never more than there are entries. With no
        // entries, no parse job is scheduled and only the update job runs.
        final int numCores = Math.min(todo, Runtime.getRuntime().availableProcessors());
        memoryMonitor.setWorkerCount(numCores);
        for (int i = 0; i < numCores; ++i) {
            // Each worker gets its own reporter with the caller's configuration, so workers do not
            // write into the caller's reporter while running; the reports are merged after the
            // join.
            final ErrorReporter workerReporter = ErrorReporter.create(errorReporter.getConfiguration());
            final ParseJob job = new ParseJob(memoryMonitor, existingSuffixes, monitor, rojFamily, workerReporter);
            jobs.add(job);
            job.schedule();
        }
        final ErrorReporter saverReporter = ErrorReporter.create(errorReporter.getConfiguration());
        final ModelUpdateJob saver = new ModelUpdateJob(model, memoryMonitor, verify, monitor, rojFamily, saverReporter);
        try {
            jobs.add(saver);
            // The update job is scheduled with a 20 ms delay, after all parse jobs have been
            // scheduled.
            saver.schedule(20);

            final IJobManager manager = Job.getJobManager();
            try {
                // Every job is in the rojFamily family, so this waits for all workers and the
                // saver. On cancel, the whole family is cancelled. On an interrupt, the family is
                // cancelled and awaited, the interrupt is restored, and results are collected from
                // whatever state the jobs reached.
                manager.join(rojFamily, monitor);
            } catch (final OperationCanceledException e) {
                monitor.setCanceled(true);
                manager.cancel(rojFamily);
            } catch (final InterruptedException e1) {
                monitor.setCanceled(true);
                manager.cancel(rojFamily);
                joinUninterruptibly(manager, rojFamily);
                Thread.currentThread().interrupt();
            }
            for (final RoundtripJob job : jobs) {
                // A job that reports no result is counted as OK, so only its own reporter's
                // messages are merged for it.
                IStatus status = job.getResult();
                if (status == null) {
                    status = Status.OK_STATUS;
                }
                errorReporter.add(job.getReporter().combine(status));
            }
            return saver.getResults();
        } finally {
            // Runs after getResults() has produced the return value, so the saver's state is cleared
            // even when joining or merging throws.
            saver.clearResults();
        }

    }

    private void collectResources(final List<Map.Entry<TextSource, FrontendResult>> sourceFileModels,
            final ErrorReporter errorReporter, final SubMonitor monitor) {
        boolean isMultiUser = false;
        final LicenseManager checker =
                UmlLabPlugin.getInstance().getSharedState();
        // Only resources that adapt to IFile are filtered and refreshed; all others go straight to
        // reading.
        for (final FileModel resource : resources) {
            final Object adapter = resource.getAdapter(IFile.class);
            if (adapter instanceof IFile) {
                final IFile file = (IFile) adapter;
                if (excludeScmFolder && ResourceFilter.isInScmFolder(file)) {
                    errorReporter.log(ErrorCode.ErrorCategory.INFO, "Skipping file in SCM folder: " + file);
                    continue;
                }
                if (!isMultiUser && (isInSharedFolder(file) || ResourceFilter.isInScmFolder(file))) {
                    isMultiUser =
                            checker.getLicenseResponse("de.ixveza.feature.multiuser").getValidity() == LicenseResponse.Validity.LICENSED;
                }
                // A file out of sync with the file system is refreshed first. If the refresh
                // fails, its status is reported and the file is skipped.
                if (!file.isSynchronized(IResource.DEPTH_INFINITE)) {
                    try {
                        file.refreshLocal(IResource.DEPTH_INFINITE, monitor.newChild(1));
                    } catch (final CoreException e) {
                        errorReporter.add(e.getStatus());
                        continue;
                    }
                }
            }
            // A resource whose contents cannot be read is logged as an error and left out, so the
            // entry count can be lower than the resource count.
            try {
                sourceFileModels.add(new ContentEntry(new TextSource(resource), null));
            } catch (final FileModel.ResourceReadException e) {
                errorReporter.logError(ErrorCode.ErrorCategory.ERROR,
                        "Error reading contents of '" + resource.getFullPath() + "'", e);
            }
        }
        // Entries are ordered by source name. Collections.sort is stable, so entries with equal
        // names keep the collection's order.
        Collections.sort(sourceFileModels,
                new Comparator<Map.Entry<TextSource, FrontendResult>>() {
                    @Override
                    public int compare(final Map.Entry<TextSource, FrontendResult> o1,
                            final Map.Entry<TextSource, FrontendResult> o2) {
                        return o1.getKey().getName().compareTo(o2.getKey().getName());
                    }

                });
    }

    /**
     * True when the file's project is shared with a team repository provider, or when the file's
     * parent folder has a child with one of the SCM folder names. A file directly under its
     * project is not checked for such children.
     */
    private boolean isInSharedFolder(final IFile file) {
        if (RepositoryProvider.isShared(file.getProject())) {
            return true;
        }
        final IContainer parent = file.getParent();
        if (parent instanceof IFolder) {
            final IFolder folder = (IFolder) parent;
            for (final String name : ResourceFilter.SCM_FOLDER_NAMES) {
                if (folder.exists(new Path(name))) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    // Sets a usage threshold on the first heap pool that supports one and returns that pool.
    private MemoryPoolMXBean setHeapThreshold() {
        for (final MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
                // Above 1 GiB the threshold leaves 200 MiB of headroom, so a 2048 MiB max gives
                // 1848 MiB; otherwise it is 90 %, so 512 MiB gives about 460.8 MiB. An undefined
                // max of -1 truncates to 0, which disables the threshold.
                final long max = pool.getUsage().getMax();
                final long threshold;
                if (max > 1024 * 1024 * 1024) {
                    final long buffer = 200 * 1024 * 1024;
                    threshold = max - buffer;
                } else {
                    threshold = (long) (max * 0.90);
                }
                pool.setUsageThreshold(threshold);
                return pool;
            }
        }
        return null;
    }

    /**
     * Waits for the family with no monitor, retrying after every interrupt until the join
     * completes.
     */
    private static void joinUninterruptibly(final IJobManager manager, final Object family) {
        while (true) {
            try {
                manager.join(family, null);
                return;
            } catch (final InterruptedException e) {
                // Keep waiting; the caller restores the interrupt status.
            }
        }
    }

    private void resetHeapThreshold(final MemoryPoolMXBean bean) {
        if (bean != null) {
            // A threshold of 0 turns usage threshold checking off for the pool.
            bean.setUsageThreshold(0);
        }
    }

}
