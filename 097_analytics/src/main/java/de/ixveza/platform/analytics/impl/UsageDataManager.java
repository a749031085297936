/*
 * Owns the in-memory cache of unsent events plus the serializer and synchronization constraints,
 * each created lazily. Reporting adds to the cache under its lock; sending builds a
 * SendUsageDataTask over that same cache and constraints and runs it on the analytics executor or
 * in the calling thread. The first send triggers a one-time background read of events persisted on
 * disk, which are merged into the cache and uploaded at once; save writes the cache back.
 */
package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.UsageEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UsageDataManager {

	private static final Log log = LogFactory.getLog(UsageDataManager.class);
	/**
	 * To be set when {@link #load()} has already been called so that multiple calls have
	 * no effect.
	 */
	private AtomicBoolean loaded = new AtomicBoolean(false);
	private UsageEventCache unsynchronized;
	private UsageDataSerializer serializer;
	private UsageSynchronizationConstraints constraints;

	private DefaultPlatformAnalytics analytics;

	public UsageDataManager(DefaultPlatformAnalytics analytics) {
		this.analytics = analytics;
	}

	/**
	 * Failures while locking or adding are logged and the event is dropped; the caller never sees
	 * an exception.
	 */
	public void addUnsychronizedEvent(UsageEvent event) {
		try (UsageEventCache unsynchronized = getUnsynchronized().lock()) {
			unsynchronized.add(event);
		}
		catch (Exception e) {
			log.error("Could not add unsynchronized UsageEvent.", e);
		}
	}

	public void sendUsageDataNow(boolean enforce, boolean asynchronous) {
		// This unsynchronized check is only a fast path; load re-checks under its monitor, so the
		// disk read is scheduled once unless merging fails.
		if (!loaded.get()) {
			// Make sure there are no changes in the data from the file system in order
			// that they might be sent as well.
			load();
		}

		// Every task shares the same cache and constraints instances, so state recorded by one run
		// is seen by the next.
		SendUsageDataTask usageDataTask = new SendUsageDataTask(this.analytics,
		        getUnsynchronized(), getConstraints(), enforce);
		if (asynchronous) {
			this.analytics.getAnalyticsTaskExecutor().perform(usageDataTask);
		}
		else {
			usageDataTask.run();
		}
	}

	/**
	 * Returns false instead of throwing on any failure, after logging it.
	 */
	public boolean save() {
		try (UsageEventCache unsynchronized = getUnsynchronized().lock()) {
			getSerializer().writeToDisk(unsynchronized);
			return true;
		}
		catch (Throwable e) {
			log.error("Could not save unsynchronized UsageEvents to filesystem.", e);
			return false;
		}
	}

	/**
	 * Loads the unsynchronized events from the disk
	 */
	public synchronized void load() {
		// The flag is set before the read is scheduled, so concurrent or later sends do not
		// schedule a second read.
		if (loaded.get()) {
			log.debug("Will not load the persistent filesystem event cache since it has already been loaded.");
			return;
		}
		else {
			loaded.set(true);
		}

		// The read runs on the executor, so the triggering send does not wait for it and sees only
		// events already in memory; merged events are then uploaded with enforce set,
		// synchronously on that executor thread.
		this.analytics.getAnalyticsTaskExecutor().perform(new Runnable() {

			public void run() {
				try {
					UsageEventCache deserialized = getSerializer().readFromDisk();
					// Nothing to merge: the load ends without an upload and loaded stays true.
					if (deserialized == null || deserialized.isEmpty()) {
						log.debug("Did not find any persistent usage information on the filesystem.");
						return;
					}

					try (UsageEventCache unsynchronized = getUnsynchronized().lock()) {

						unsynchronized.addAll(deserialized);
					}
					catch (Exception e) {
						log.debug("Failed to load persistent filesystem usage event cache.", e);
						loaded.set(false); // try again later on
						return;
					}

					// Immediately start the upload of the loaded data.
					sendUsageDataNow(true, false);
				}
				catch (Throwable t) {
					// Errors from reading or from the upload end up here; loaded stays true, so no
					// retry follows.
					log.error("Could notload the persistent filesystem event cache due to an error.", t);
				}
			}
		});
	}

	/**
	 * Synchronized so concurrent first callers receive the same cache instance.
	 */
	private synchronized UsageEventCache getUnsynchronized() {
		if (this.unsynchronized == null) {
			this.unsynchronized = new UsageEventCache();
		}
		return this.unsynchronized;
	}

	public UsageDataSerializer getSerializer() {
		if (this.serializer == null) {
			this.serializer = this.analytics.getUsageDataSerializer();
		}
		return this.serializer;
	}

	private UsageSynchronizationConstraints getConstraints() {
		if (this.constraints == null) {
			this.constraints = new UsageSynchronizationConstraints();
		}
		return this.constraints;
	}
}
