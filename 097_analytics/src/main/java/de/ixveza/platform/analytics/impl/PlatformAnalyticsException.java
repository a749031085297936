/*
 * Checked exception for analytics failures; DefaultPlatformAnalytics throws it when start is
 * called twice.
 */
package de.ixveza.platform.analytics.impl;

public class PlatformAnalyticsException extends Exception {

	private static final long serialVersionUID = 1750300713514856517L;

	public PlatformAnalyticsException(String message) {
		super(message);
	}

	public PlatformAnalyticsException(String message, Throwable cause) {
		super(message, cause);
	}

}
