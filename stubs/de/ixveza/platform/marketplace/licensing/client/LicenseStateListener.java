/*
 * Stand-in for the maker's marketplace licensing client, which no registry serves: the listener
 * for changes of a feature's licence state.
 */
package de.ixveza.platform.marketplace.licensing.client;

public interface LicenseStateListener {

	void stateChanged(LicenseResponse response);
}
