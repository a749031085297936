/*
 * Uploads the cached unsent usage events while holding the cache lock, grouped by sender and
 * filtered through the acceptance providers. Only events a sender took without an exception leave
 * the cache; the rest stay for a later run. Afterwards it records online or offline state on the
 * shared constraints object and, if anything was sent, a successful synchronization.
 */
package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.PlatformAnalytics;
import de.ixveza.platform.analytics.TnCAcceptanceProvider;
import de.ixveza.platform.analytics.UsageEvent;
import de.ixveza.platform.analytics.UsageSender;
import de.ixveza.platform.analytics.UserIdProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transfers all data not yet synchronized in order to one single data transfer.
 * 
 *
 */
public class SendUsageDataTask implements Runnable {

	private static final Log log = LogFactory.getLog(SendUsageDataTask.class);

	private UsageEventCache toSynchronize;
	private UsageSynchronizationConstraints constraints;
	private boolean enforce = false;

	private PlatformAnalytics analytics;

	public SendUsageDataTask(PlatformAnalytics analytics, UsageEventCache unsynchronized,
	        UsageSynchronizationConstraints constraints, boolean enforce) {
		this.analytics = analytics;
		this.toSynchronize = unsynchronized;
		this.constraints = constraints;
		this.enforce = enforce;
	}

	public void run() {
		// Try-with-resources releases the lock on every exit, including the early return and any
		// exception.
		try (UsageEventCache unsynchronized = this.toSynchronize.lock()) {
			// Without enforce, an upload happens only when one of the two constraint checks allows
			// it; otherwise the cache is left as it is.
			if (this.enforce || constraints.transferAfterOffline()
			        || constraints.transferDelayElapsed()) {
				// LinkedHashMap keeps senders in the order of their first event, so groups are
				// sent in cache order.
				Map<UsageSender<UsageEvent>, List<UsageEvent>> senderToEvents
				        = new LinkedHashMap<UsageSender<UsageEvent>, List<UsageEvent>>();

				for (UsageEvent usageEvent : unsynchronized) {
					@SuppressWarnings("unchecked")
					UsageSender<UsageEvent> sender = (UsageSender<UsageEvent>) this.analytics
					        .getUsageSender(usageEvent.getClass());
					// Falls back to the default sender when no type-specific one is returned.
					if (sender == null) {
						sender = this.analytics.getUsageSender();
					}
					if (!senderToEvents.containsKey(sender)) {
						senderToEvents.put(sender, new ArrayList<UsageEvent>());
					}
					senderToEvents.get(sender).add(usageEvent);
				}

				List<UsageEvent> successfullySent = new ArrayList<UsageEvent>();
				UserIdProvider idProvider = analytics.getUserIdProvider();
				// Groups fail independently: a UsageSynchronizationFailureException from one
				// sender is logged and the remaining groups are still sent.
				for (Map.Entry<UsageSender<UsageEvent>, List<UsageEvent>> senderWithEvents : senderToEvents
				        .entrySet()) {
					UsageSender<UsageEvent> sender = senderWithEvents.getKey();
					List<UsageEvent> allowedToBeSent = filterUnallowed(senderWithEvents.getValue());
					if (allowedToBeSent != null && !allowedToBeSent.isEmpty()) {
						try {
							sender.sendUsageEvents(allowedToBeSent, idProvider.localUserIdentifier(),
							        idProvider.localUserEmail());
							successfullySent.addAll(allowedToBeSent);
						}
						catch (UsageSynchronizationFailureException ex) {
							log.error("Could not synchronize usage data.", ex);
						}
					}
				}

				// Runs before removeAll, so it compares against the full cache size: 5 cached and
				// 5 sent marks online, while 3 of 5 sent, or any vetoed event, marks offline.
				setOfflineState(successfullySent);

				unsynchronized.removeAll(successfullySent);

				if (!successfullySent.isEmpty()) {
					constraints.synchronizedData();
				}
			}
			else {
				return;
			}
		}
		catch (Throwable t) {
			// Any other failure, from a provider, sender lookup or the lock, is only logged, so
			// run never throws to its caller or executor thread.
			log.error("Could not synchronize usage data.", t);
		}
	}

	/**
	 * Works on a copy; an event is dropped at the first provider that vetoes it, and with no
	 * providers every event passes. With providers A allowing and B vetoing, the event is removed
	 * and one debug line names B.
	 */
	private List<UsageEvent> filterUnallowed(List<UsageEvent> toBeSent) {
		ArrayList<UsageEvent> allowed = new ArrayList<UsageEvent>(toBeSent);
		for (Iterator<UsageEvent> iterator = allowed.iterator(); iterator.hasNext();) {
			UsageEvent usageEvent = iterator.next();

			for (TnCAcceptanceProvider tnCAcceptanceProvider : this.analytics
			        .getTnCAcceptanceProviders()) {
				if (!tnCAcceptanceProvider.isAllowedToSend(usageEvent)) {
					iterator.remove();
					log.debug(MessageFormat.format(
					        "Event {0} has been vetoed to be sent by {1}", usageEvent,
					        tnCAcceptanceProvider));
					break;
				}
			}

		}
		return allowed;
	}

	private void setOfflineState(List<UsageEvent> successfullySent) {
		if (successfullySent.size() >= this.toSynchronize.size()) {
			constraints.markOnline();
		}
		else {
			constraints.markOffline();
		}
	}

	/**
	 * Takes effect for the next run of this task.
	 */
	public void setEnforce(boolean enforce) {
		this.enforce = enforce;
	}
}
