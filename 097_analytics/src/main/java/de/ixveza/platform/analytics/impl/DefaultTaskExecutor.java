/*
 * Runs analytics tasks on one lazily created scheduler thread, so tasks execute one at a time.
 */
package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.AnalyticsTaskExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DefaultTaskExecutor implements AnalyticsTaskExecutor {

	private ScheduledExecutorService scheduledExecutor;

	public DefaultTaskExecutor() {
	}

	public void perform(Runnable task) {
		getScheduledExecutor().schedule(task, 0, TimeUnit.MILLISECONDS);
	}

	public void perform(Runnable task, TimeUnit reschedulingTimeUnit,
	        long reschedulingDelay) {
		// Initial delay zero: the first run is immediate, then a new run starts every
		// reschedulingDelay units.
		getScheduledExecutor().scheduleAtFixedRate(task, 0, reschedulingDelay, reschedulingTimeUnit);
	}

	private synchronized ScheduledExecutorService getScheduledExecutor() {
		if (this.scheduledExecutor == null) {
			this.scheduledExecutor = Executors.newScheduledThreadPool(1);
		}
		return this.scheduledExecutor;
	}

	/**
	 * After this, new submissions are rejected; by default pending one-shot tasks still run,
	 * periodic ones stop.
	 */
	public synchronized void shutdown() {
		if (this.scheduledExecutor != null) {
			this.scheduledExecutor.shutdown();
		}
	}

}
