package de.ixveza.platform.analytics;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Abstracts off the actual executing mechanics of actions to be performed. This is
 * useful to reduce dependencies on any specific large-scale framework and thus a reason
 * why the actual representation is a runnable (future, for short).</p>
 * <p>
 * Implementations must guarantee that the implementation order is the same as specified
 * in the corresponding call. Also, they should guarantee that already scheduled tasks
 * should still be executed even when the manager is not accepting further tasks.</p>
 * 
 *
 */
public interface AnalyticsTaskExecutor {

	/**
	 * Immediately performs the specified task - the scheduling system may decide when
	 * to do so if it as well provides some adjusting capabilities.
	 * 
	 * @param task to be performed
	 */
	public void perform(Runnable task);

	/**
	 * Performs the specified task repeatedly based on the specified constraints.
	 * 
	 * @param task to be performed
	 * 
	 * @param reschedulingTimeUnit Optional: {@link TimeUnit} in which the
	 *            reschedulingDelay is specified
	 * @param reschedulingDelay Optional: delay between the end of one task run an the
	 *            beginning of the next
	 */
	public void perform(Runnable task, TimeUnit reschedulingTimeUnit, long reschedulingDelay);

	/**
	 * Should shut down the whole analytics task manager. After this method has been
	 * called, no more tasks should be performed, and usage data writing should be
	 * stopped.
	 */
	public void shutdown();
}
