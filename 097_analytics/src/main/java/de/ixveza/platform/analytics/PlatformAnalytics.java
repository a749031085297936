package de.ixveza.platform.analytics;

import de.ixveza.platform.analytics.impl.PlatformAnalyticsException;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Entry point for collecting usage events and uploading them in the background. Call start once,
 * reportUsage as often as needed and shutdown at the end; a second start throws
 * PlatformAnalyticsException. sendNow(false) lets the transfer constraints decide whether to
 * upload, and sendNow(true) uploads regardless. An event is only sent when no
 * TnCAcceptanceProvider vetoes it. Events that are vetoed or fail to send stay cached for a later
 * run. A null from getUsageSender(Class) falls back to getUsageSender().
 */
public interface PlatformAnalytics {

	/**
	 * Explicitly starts this analytics management mechanism, thereby enforcing data
	 * transmission to begin. This method will load any cached data from the file system
	 * and try to upload it. Any further data transmissions will be executed
	 * periodically.
	 * 
	 * @throws If this analytics scheduling has already been started in the past.
	 */
	public void start() throws PlatformAnalyticsException;

	/**
	 * Starts this analytics management mechanism like {@link #start()} but allows to
	 * specify a preferred default delay between two data transmissions. <br>
	 * This method will load any cached data from the file system and try to upload it.
	 * 
	 * @param intervalTimeUnit The time unit in which repeatedly data transfer shall be
	 *            executed after this method has called.
	 * @param timeBetweenRunsInMillis The preferred time between two data transfer runs.
	 * @throws If this analytics scheduling has already been started in the past.
	 */
	public void start(TimeUnit intervalTimeUnit, long timeBetweenRunsInMillis) throws PlatformAnalyticsException;

	/**
	 * @return The asynchronous task executor that is used by this platform analytics
	 *         implementation.
	 */
	public AnalyticsTaskExecutor getAnalyticsTaskExecutor();

	/**
	 * Reports the specified usage event to this {@link PlatformAnalytics} framework.
	 * 
	 * @param usageEvent The event describing the usage of some feature.
	 */
	public void reportUsage(UsageEvent usageEvent);

	/**
	 * Sends the not yet synchronized usage data asynchronously.
	 * 
	 * @param enforceUpload <code>true</code> to send regardless of the transfer
	 *            constraints.
	 */
	public void sendNow(boolean enforceUpload);

	/**
	 * To be called when the surrounding software ends.
	 */
	public void shutdown();

	/**
	 * @return The provider that allows to determine some user identifier as well as an
	 *         email address to be put into the analytics messages.
	 */
	public UserIdProvider getUserIdProvider();

	/**
	 * Returns the {@link UsageSender} to be used to actually deliver {@link UsageEvent}s
	 * in bulk.
	 */
	UsageSender<UsageEvent> getUsageSender();

	/**
	 * Returns the {@link UsageSender} to be used to actually deliver {@link UsageEvent}s
	 * of the specified type in bulk.
	 */
	public <T extends UsageEvent> UsageSender<? super T> getUsageSender(
	        Class<T> specialSenderFor);

	/**
	 * @return List of {@link TnCAcceptanceProvider}s that are used to check against in
	 *         order to be allowed to send out a {@link UsageEvent}.
	 */
	public List<TnCAcceptanceProvider> getTnCAcceptanceProviders();

}
