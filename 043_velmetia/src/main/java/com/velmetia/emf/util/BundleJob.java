/*
 * Ties Eclipse jobs to an OSGi bundle so they are scheduled and run only while that bundle is
 * ACTIVE. Each job reports two families, its bundle and the BundleJob class, which lets cancelJobs
 * stop all jobs of a plugin's bundle through the job manager. The nested workspace variant adds
 * the same bundle check on top of the WorkspaceJob checks.
 */
package com.velmetia.emf.util;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;

public abstract class BundleJob extends Job {

	public static abstract class BundleWorkspaceJob extends WorkspaceJob {
		
		private final Bundle bundle;

		public BundleWorkspaceJob(Plugin plugin, String name) {
			this(plugin.getBundle(), name);
		}
		
		public BundleWorkspaceJob(Bundle bundle, String name) {
			super(name);
			this.bundle = bundle;
		}
		
		@Override
		public boolean shouldSchedule() {
			// Both the superclass rule and the bundle state must allow it, so a bundle that stops
			// between scheduling and running still blocks the run.
			return super.shouldSchedule() && BundleJob.isActive(bundle);
		}
		
		@Override
		public boolean shouldRun() {
			return super.shouldRun() && BundleJob.isActive(bundle);
		}
		
		@Override
		public boolean belongsTo(Object family) {
			// Matching on the bundle instance is what lets cancelJobs find these jobs by passing
			// the bundle as the family.
			return family == bundle || family == BundleJob.class;
		}
	}
	
	private final Bundle bundle;
	
	public BundleJob(Plugin plugin, String name) {
		this(plugin.getBundle(), name);
	}
	
	public BundleJob(Bundle bundle, String name) {
		super(name);
		this.bundle = bundle;
	}
	
	public static boolean isActive(Bundle bundle) {
		// A job built with no bundle is never active, so it is neither scheduled nor run.
		if (bundle == null) return false;
		return bundle != null && bundle.getState() == Bundle.ACTIVE;
	}
	
	@Override
	public boolean shouldSchedule() {
		return isActive(bundle);
	}
	
	@Override
	public boolean shouldRun() {
		return isActive(bundle);
	}
	
	@Override
	public boolean belongsTo(Object family) {
		return family == bundle || family == BundleJob.class;
	}
		
	public static void cancelJobs(Plugin plugin) {
		// Skipped once the platform has stopped, so calling this during shutdown does nothing.
		if (Platform.isRunning()) {
			IJobManager jobManager = Job.getJobManager();
			if (jobManager != null) {
				jobManager.cancel(plugin.getBundle());
			}
		}
	}
}
