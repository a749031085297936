/*
 * Base implementation of PlatformAnalytics that routes reporting, periodic upload and shutdown
 * through a lazily created UsageDataManager, task executor, sender and user ID provider.
 * Subclasses supply the acceptance providers and the serializer used to persist events. Each
 * collaborator field is created on first access by its getter unless a subclass has set it
 * beforehand.
 */
package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.AnalyticsTaskExecutor;
import de.ixveza.platform.analytics.PlatformAnalytics;
import de.ixveza.platform.analytics.TnCAcceptanceProvider;
import de.ixveza.platform.analytics.UsageEvent;
import de.ixveza.platform.analytics.UsageSender;
import de.ixveza.platform.analytics.UserIdProvider;
import de.ixveza.platform.analytics.impl.http.SimpleUsageSender;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class DefaultPlatformAnalytics implements PlatformAnalytics {

	/**
	 * Static, so this one lock guards provider initialization for every instance of every
	 * subclass.
	 */
	private static final Object ACCEPTANCE_PROVIDERS_MONITOR = new Object();
	private boolean started = false;
	protected AnalyticsTaskExecutor threadManager;
	protected UsageDataManager usageDataManager;
	protected UsageSender<UsageEvent> sender;
	protected List<TnCAcceptanceProvider> acceptanceProviders;
	protected UserIdProvider idProvider;

	public DefaultPlatformAnalytics() {
	}

	/**
	 * The long is read in the given unit, so this is a 30-minute interval.
	 */
	public synchronized void start() throws PlatformAnalyticsException {
		// each 30 minutes, check if we require upload
		start(TimeUnit.MINUTES, 30);
	}

	public synchronized void start(TimeUnit intervalTimeUnit, long timeBetweenRunsInMillis)
	        throws PlatformAnalyticsException {
		// A second call on the same instance fails; started is set only after the executor
		// accepted the task, so an exception from perform leaves it false.
		if (started) {
			throw new PlatformAnalyticsException("Platform analytics scheduling already started!");
		}
		// With the default executor the first PeriodicSynchronization run starts at once, and that
		// first send triggers the load of events cached on disk.
		getAnalyticsTaskExecutor()
		        .perform(new PeriodicSynchronization(this), intervalTimeUnit, timeBetweenRunsInMillis);
		started = true;
	}

	public void reportUsage(UsageEvent usageEvent) {
		getUsageDataManager().addUnsychronizedEvent(usageEvent);
	}

	public void sendNow(boolean enforceUpload) {
		getUsageDataManager().sendUsageDataNow(enforceUpload, true);
	}

	public void shutdown() {
		// Force synchronization one more time. This should be synchronous in order to
		// not get interrupted when the process data gets synchronized asynchronously.
		getUsageDataManager().sendUsageDataNow(true, false);
		// Persists whatever the forced upload could not send, so a later process can read it back
		// through load.
		getUsageDataManager().save();

		// Checked directly rather than through the getter, so no executor is created only to be
		// shut down.
		if (threadManager != null) {
			threadManager.shutdown();
		}
	}

	public UserIdProvider getUserIdProvider() {
		if (idProvider == null) {
			idProvider = new DefaultUserIdProvider();
		}
		return idProvider;
	}

	public UsageSender<UsageEvent> getUsageSender() {
		if (sender == null) {
			sender = new SimpleUsageSender<UsageEvent>();
		}
		return sender;
	}

	/**
	 * The class argument is ignored here, so every event type shares the one default sender.
	 */
	public <T extends UsageEvent> UsageSender<? super T> getUsageSender(
	        Class<T> specialSenderFor) {
		return getUsageSender();
	}

	private UsageDataManager getUsageDataManager() {
		if (usageDataManager == null) {
			usageDataManager = new UsageDataManager(this);
		}
		return usageDataManager;
	}

	public AnalyticsTaskExecutor getAnalyticsTaskExecutor() {
		if (threadManager == null) {
			threadManager = new DefaultTaskExecutor();
		}
		return threadManager;
	}

	/**
	 * The list is built and filled by the subclass once; later calls return that same list.
	 */
	public List<TnCAcceptanceProvider> getTnCAcceptanceProviders() {
		synchronized (ACCEPTANCE_PROVIDERS_MONITOR) {
			if (acceptanceProviders == null) {
				acceptanceProviders = new ArrayList<TnCAcceptanceProvider>();

				initializeAcceptanceProviders(acceptanceProviders);
			}
		}
		return acceptanceProviders;
	}

	protected abstract void initializeAcceptanceProviders(List<TnCAcceptanceProvider> acceptanceProviders);

	public abstract UsageDataSerializer getUsageDataSerializer();
}
