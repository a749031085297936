package de.ixveza.platform.analytics;

import de.ixveza.platform.analytics.impl.UsageSynchronizationFailureException;

import java.util.List;

/**
 * Delivers one batch per call. Throwing UsageSynchronizationFailureException keeps the whole batch
 * cached for the next run, while returning normally counts all of it as sent.
 */
public interface UsageSender<T extends UsageEvent> {

	/**
	 * Sends the specified usage events to the configured remote service
	 * for analytics usage.
	 * 
	 * @param events The set of new (i.e. unsynchronized) usage events to be sent.
	 * @param userIdentifier A unique ID that represents the current local instance.
	 * @param userEmail The email address associated with the local instance.
	 * @throws UsageSynchronizationFailureException If anything goes wrong while
	 *             synchronizing the usage data.
	 */
	public void sendUsageEvents(List<T> events, String userIdentifier, String userEmail)
	        throws UsageSynchronizationFailureException;

}
