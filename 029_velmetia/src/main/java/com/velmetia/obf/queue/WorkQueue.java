package com.velmetia.obf.queue;

import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.context.DelayedContextListener;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * The pending work of the Mylyn context listeners: their event jobs that wait for or process a
 * batch of context changes.
 */
public class WorkQueue {

	private static final WorkQueue INSTANCE = new WorkQueue();

	public static WorkQueue getInstance() {
		return INSTANCE;
	}

	/**
	 * Waits until every scheduled or running context event job is done, so that the context
	 * changes made so far are handled. The job that calls this is not waited for; on the display
	 * thread the display keeps running its events while it waits.
	 */
	public void flush() throws InterruptedException {
		Job current = Job.getJobManager().currentJob();
		Display display = Display.getCurrent();
		for (Job job : Job.getJobManager().find(BundleJob.class)) {
			if (job instanceof DelayedContextListener.EventJob && job != current) {
				if (display == null) {
					job.join();
				} else {
					while (job.getState() != Job.NONE) {
						if (!display.readAndDispatch()) {
							Thread.sleep(10);
						}
					}
				}
			}
		}
	}
}
