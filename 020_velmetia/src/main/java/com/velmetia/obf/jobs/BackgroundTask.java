package com.velmetia.obf.jobs;

import com.velmetia.editing.TransactionUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.transaction.RollbackException;

/**
 * A change of the models that a view starts and that runs later, in a job of its own: in a write
 * transaction of the models' editing domain, labelled for undo.
 */
public final class BackgroundTask {

	private BackgroundTask() {
	}

	public static void start(final Runnable change, final String label) {
		new Job(label) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					TransactionUtils.executeSyncRunnable(change, label);
					return Status.OK_STATUS;
				} catch (InterruptedException e) {
					return Status.CANCEL_STATUS;
				} catch (RollbackException e) {
					return e.getStatus();
				}
			}
		}.schedule();
	}
}
