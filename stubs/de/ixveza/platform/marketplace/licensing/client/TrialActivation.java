/*
 * Stand-in for the maker's marketplace licensing client, which no registry serves: the outcome of
 * a trial start.
 */
package de.ixveza.platform.marketplace.licensing.client;

public enum TrialActivation {
	FAILURE
}
