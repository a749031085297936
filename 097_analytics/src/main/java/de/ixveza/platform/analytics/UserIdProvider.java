package de.ixveza.platform.analytics;

/**
 * Allows to externalize the choice for the user id (e.g. based on some installation ID)
 * as well as for the email address to be set as user id for the analytics management.
 * 
 *
 */
public interface UserIdProvider {

	/**
	 * @return The ID of this local computer that will be transfered with all analytics
	 *         data to the configured web service in order to identify the installation
	 *         on the computer and thus to facilitate aggregating the data.
	 */
	public String localUserIdentifier();

	/**
	 * @return The data change email of the account that the user authenticated against
	 *         the host system. May be <code>null</code> if no such email is available.
	 */
	public String localUserEmail();
}
