/*
 * Turns workspace changes into background updates that re-read affected UML packages from source.
 * For each post-change delta the listener builds a ChangeCollector on the notifying thread, queues
 * an UpdateJob holding it, and wakes a system worker job. The worker starts queued updates one at
 * a time through the shared updateRunning flag and reschedules itself while any remain. Each
 * update runs the collector's tasks under a workspace refresh rule and an exclusive transaction,
 * then passes the collected package files to a parse operation.
 */
package com.velmetia.obf.roundtrip2;

import com.velmetia.obf.roundtrip.AbstractRoundTripOperation;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.adapters.ReversePlugin;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

public class RoundtripListener implements IResourceChangeListener {
	/**
	 * Preference keys read by ChangeCollector.isEventIgnored; each turns on the roundtrip for
	 * changed, new or deleted files, and a missing value counts as off.
	 */
	public static final String CHANGED_FILES_KEY = "com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles";

	public static final String NEW_FILES_KEY = "com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles";

	public static final String REMOVED_FILES_KEY = "com.velmetia.codegen.reverse.roundtrip.RemoveDeletedFiles";

	/**
	 * Pending UpdateJobs in arrival order; offered by resourceChanged and polled only by the
	 * worker.
	 */
	private final Queue<Job> jobQueue;

	private final WorkerJob workerJob;

	private class UpdateJob extends BundleJob {
		private final ChangeCollector owner;

		private UpdateJob(ChangeCollector owner) {
			super(ReversePlugin.getInstance(), "Updating changed files");
			this.owner = owner;
		}

		/**
		 * Clearing updateRunning in finally lets the worker start the next queued update even if
		 * updateFiles throws.
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				return updateFiles(monitor);
			}
			finally {
				updateRunning.getAndSet(false);
			}
		}

		private IStatus updateFiles(IProgressMonitor monitor) {
			final IWorkspace workspace = ResourcesPlugin.getWorkspace();
			// Tasks read the model and the workspace, so they run inside workspace.run under the
			// refresh rule of the workspace root.
			ISchedulingRule schedulingRule = workspace.getRuleFactory().refreshRule(workspace.getRoot());
			try {
				workspace.run(new IWorkspaceRunnable() {
					@Override
					public void run(IProgressMonitor monitor) throws CoreException {
						try {
							TransactionUtils.runExclusive(new Runnable() {
								@Override
								public void run() {
									owner.runTasks();
								}
							});
						}
						catch (InterruptedException e) {
							Status status = new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse",
									"Refreshing workspace files was interrupted", e);
							throw new CoreException(status);
						}
					}
				}, schedulingRule, 0, monitor);
			}
			catch (CoreException e) {
				// A failed or interrupted task run is reported, and whatever files were collected
				// before the failure are still parsed below.
				ErrorReporter.getInstance().report(e.getStatus());
			}

			Map<org.eclipse.uml2.uml.Package, Collection<FileModel>> packageFiles = owner.getPackageFiles();
			if (!packageFiles.isEmpty()) {
				UmlCommand.UmlCommandArguments params = AbstractRoundTripOperation.buildParseOperation(packageFiles);
				try {
					OperationExecutor.getInstance().executeOperation(params, monitor);
				}
				catch (OperationExecutor.OperationException e) {
					ErrorReporter.getInstance().report(e.getStatus());
				}
			}

			// Errors are reported rather than returned, so the job always ends with OK status.
			return Status.OK_STATUS;
		}
	}

	private class WorkerJob extends BundleJob {
		private WorkerJob() {
			super(ReversePlugin.getInstance(), "Roundtrip listener worker");

			setPriority(Job.SHORT);
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			Queue<Job> queue = jobQueue;
			if (queue.isEmpty()) {
				return Status.OK_STATUS;
			}
			// Starts at most one update at a time: compareAndSet fails while an earlier UpdateJob
			// is still running, so the job stays queued and the worker checks again 2000 ms later.
			if (updateRunning.compareAndSet(false, true)) {
				Job job = queue.poll();
				if (job != null) {
					job.schedule();
				}
			}
			if (!queue.isEmpty()) {
				this.schedule(2000);
			}
			return Status.OK_STATUS;
		}
	}

	private final AtomicBoolean updateRunning;

	public RoundtripListener() {
		jobQueue = new LinkedBlockingQueue<>();
		workerJob = new WorkerJob();
		updateRunning = new AtomicBoolean(false);
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		ReversePlugin instance = ReversePlugin.getInstance();
		if (!instance.isRoundtripFeatureEnabled()) {
			return;
		}

		if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
			return;
		}

		// Collect modified packages
		ChangeCollector visitor = new ChangeCollector();
		try {
			event.getDelta().accept(visitor);
		}
		catch (CoreException e) {
			// A failing visit is rethrown unchecked, so nothing is queued for that event.
			throw new RuntimeException(e);
		}
		// Deltas without any file changes queue no job.
		if (!visitor.hasPendingTasks()) {
			return;
		}

		final UpdateJob updateJob = new UpdateJob(visitor);
		jobQueue.offer(updateJob);
		// The worker, not the listener, decides when the queued update actually starts.
		workerJob.schedule();
	}
}
