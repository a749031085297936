package de.ixveza.platform.analytics;

import java.io.Serializable;

/**
 * <p>
 * Abstracts platform usage events, like opening of the editor for some domain element.
 * </p>
 * <p>
 * Note: {@link UsageEvent}s need to be serializable via Java's {@link Serializable}.
 * However, make sure that only fields that are relevant for the actual persistent
 * instance are serialized (for example, fields for runtime state) should be declared as
 * transient.
 * </p>
 * 
 *
 */
public interface UsageEvent extends Serializable {

	/**
	 * Returns the event id of this event as required by
	 * <a href="https://developers.google.com/analytics/devguides/platform/features">
	 * Google Analytics</a>.
	 */
	public String eventId();

	/**
	 * <p>
	 * Should return the actual payload to send to the underlying analytics service
	 * implementation.
	 * </p>
	 * <p>
	 * Note: Although this method should be publicly available in order to allow
	 * remote service implementations to access it, remote service implemenations
	 * should make sure that the payload is actually only returned if {@link #eventId()}
	 * returns a non-<code>null</code> value.
	 * </p>
	 * 
	 * @return The actual payload to be transferred to the corresponding analytics
	 *         service. The format of the text may be decided by the specific
	 *         {@link UsageSender}
	 */
	public String payload();

	/**
	 * Returns the version of the product
	 * 
	 * @return version of the product
	 */
	public String productVersion();
}
