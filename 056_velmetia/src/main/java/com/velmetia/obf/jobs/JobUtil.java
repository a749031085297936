package com.velmetia.obf.jobs;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Helpers for running jobs as Eclipse jobs.
 */
public class JobUtil {

	private static final String PLUGIN_ID = "com.velmetia.obf.jobs";

	private JobUtil() {
	}

	/**
	 * An Eclipse job that runs the given job under its rule; it belongs to the family of the
	 * job's kind.
	 */
	public static Job toJob(final AbstractJob<?> job) {
		Job result = new Job(job.getLabel()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					return job.execute(monitor, null);
				} catch (ExecutionException e) {
					return new Status(IStatus.ERROR, PLUGIN_ID, job.getLabel() + " failed", e);
				}
			}

			@Override
			public boolean belongsTo(Object family) {
				return family == job.jobKind();
			}
		};
		try {
			result.setRule(job.getRule());
		} catch (CoreException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return result;
	}
}
