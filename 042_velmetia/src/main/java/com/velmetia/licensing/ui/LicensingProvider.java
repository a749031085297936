/*
 * Hands out the exit handler and floating-license listener for the licensing callbacks, creating
 * each object on first request and returning that same instance on later calls for the life of
 * this provider.
 */
package com.velmetia.licensing.ui;

import com.velmetia.licensing.expiry.LicenseErrorReporter;
import com.velmetia.licensing.expiry.LicenseExpiryNotifier;
import com.velmetia.obf.callback.ExitHandler;
import com.velmetia.obf.callback.HandlerProvider;
import com.velmetia.obf.listener.FloatingLicenseListener;

public class LicensingProvider extends HandlerProvider {
	private LicenseErrorReporter featureCatalog;
	private LicenseExpiryNotifier settingsProvider;

	@Override
	public ExitHandler getExitHandler() {
		if(featureCatalog == null)
			featureCatalog = new LicenseErrorReporter();
		return featureCatalog;
	}
	
	@Override
	public FloatingLicenseListener getLicenseListener() {
		if(settingsProvider == null)
			settingsProvider = new LicenseExpiryNotifier();
		return settingsProvider;
	}

}
