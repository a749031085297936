/*
 * Stand-in for the maker's marketplace licensing client (de.ixveza.platform.marketplace.licensing
 * .client), which no registry serves. It reaches no licence server: every query is answered as
 * unlicensed, and a trial never starts. Listeners are kept per feature; since no answer ever
 * changes, none is notified.
 */
package de.ixveza.platform.marketplace.licensing.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicensingClient {

	private static final LicensingClient INSTANCE = new LicensingClient();

	private final Map<String, List<LicenseStateListener>> listeners = new HashMap<String, List<LicenseStateListener>>();

	public static LicensingClient get() {
		return INSTANCE;
	}

	public static LicensingClient getSynchronous() {
		return INSTANCE;
	}

	public LicenseResponse queryLicense(LicenseRequest request) {
		return LicenseResponse.refused(request);
	}

	public TrialActivation startTrial(String feature, Object details, String trialSecret, String applicationKey) {
		return TrialActivation.FAILURE;
	}

	public void returnLicenses(String applicationKey) {
		// nothing was checked out
	}

	public synchronized void registerLicenseStateListener(String feature, LicenseStateListener listener) {
		List<LicenseStateListener> list = listeners.get(feature);
		if (list == null) {
			list = new ArrayList<LicenseStateListener>();
			listeners.put(feature, list);
		}
		list.add(listener);
	}

	public synchronized void unregisterLicenseStateListener(String feature, LicenseStateListener listener) {
		List<LicenseStateListener> list = listeners.get(feature);
		if (list != null) {
			list.remove(listener);
		}
	}
}
