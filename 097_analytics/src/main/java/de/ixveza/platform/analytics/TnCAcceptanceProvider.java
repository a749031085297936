package de.ixveza.platform.analytics;

/**
 * Allows to externalize the confirmation whether some specific usage data is permitted
 * to be sent to the backend or not.
 * 
 *
 */
public interface TnCAcceptanceProvider {

	/**
	 * @return <code>true</code> if the specified data is allowed to be sent by
	 *         this plug-in (e.g. the user accepted the terms&conditions in the
	 *         introductory wizard).
	 */
	public boolean isAllowedToSend(UsageEvent usageEvent);

}
