package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.PlatformAnalytics;

/**
 * Executed asynchronously and in a periodical manner in order to initiate
 * synchronization of one set of {@link UsageEvent}s.
 * 
 *
 */
public class PeriodicSynchronization implements Runnable {

	private PlatformAnalytics platformAnalytics;

	public PeriodicSynchronization(PlatformAnalytics platformAnalytics) {
		this.platformAnalytics = platformAnalytics;
	}

	/**
	 * Passing false lets the constraints decide. sendNow only queues the send, so this returns
	 * quickly.
	 */
	public void run() {
		platformAnalytics.sendNow(false);
	}

}
