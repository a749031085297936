/*
 * Runs analytics tasks as low-priority background Eclipse jobs, optionally repeating each one
 * after a fixed delay. Every wrapped job is recorded in a shared list under this object's lock, so
 * shutdown can cancel all of them. Jobs report the owning bundle as their family.
 */
package de.ixveza.platform.analytics.eclipse;

import de.ixveza.platform.analytics.AnalyticsTaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class EclipseAnalyticsTaskExecutor implements AnalyticsTaskExecutor {

	private static final Log log = LogFactory.getLog(EclipseAnalyticsTaskExecutor.class);

	/**
	 * Used as the job family, so all jobs made here can be matched by that bundle.
	 */
	private final Bundle bundle = FrameworkUtil.getBundle(EclipseAnalyticsTaskExecutor.class);

	/**
	 * Holds every job ever wrapped; access is locked on this.
	 */
	private List<Job> scheduledJobs;

	@Override
	public void perform(Runnable task) {
		Job jobWrapper = wrapToJob(task);
		jobWrapper.schedule();
	}

	@Override
	public void perform(Runnable task, TimeUnit reschedulingUnit, long reschedulingDelay) {
		Job jobWrapper = wrapToJob(task, reschedulingUnit, reschedulingDelay);
		jobWrapper.schedule();
	}

	private Job wrapToJob(Runnable task) {
		// A null unit and delay -1 mean the job runs once.
		return wrapToJob(task, null, -1);
	}

	private Job wrapToJob(Runnable task, final TimeUnit reschedulingUnit, final long reschedulingDelay) {
		Job jobWrapper = new Job("Analytics Task") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					task.run();
				} catch (Throwable t) {
					// Failures are logged and the job still reports OK, so one bad run does not
					// stop rescheduling.
					log.error("Could not run send heartbeat task.", t);
				} finally {
					// E.g. MINUTES and 5 schedule the next run 300000 ms after this one ends,
					// unless the job was canceled.
					if (reschedulingUnit != null && !monitor.isCanceled())
						this.schedule(reschedulingUnit.toMillis(reschedulingDelay));
				}
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				if (family == bundle)
					return true;
				else
					return false;
			}
		};
		// System, non-user jobs with DECORATE priority run in the background behind normal work.
		jobWrapper.setSystem(true);
		jobWrapper.setUser(false);
		jobWrapper.setPriority(Job.DECORATE);
		synchronized (this) {
			getScheduledJobs().add(jobWrapper);
		}
		return jobWrapper;
	}

	public synchronized void shutdown() {
		// Cancellation also stops repeating jobs, since their finally block skips rescheduling
		// once the monitor is canceled.
		for (Job job : getScheduledJobs()) {
			job.cancel();
		}
	}

	public List<Job> getScheduledJobs() {
		if (scheduledJobs == null)
			scheduledJobs = new ArrayList<>();
		return scheduledJobs;
	}

}
