package com.velmetia.licensing.ui;

import com.velmetia.licensing.expiry.LicenseErrorReporter;
import com.velmetia.licensing.expiry.LicenseExpiryNotifier;
import com.velmetia.obf.provider.FeatureCatalog;
import com.velmetia.obf.callback.LicenseListener;
import com.velmetia.obf.provider.ProviderFactory;

public class LicensingProvider extends ProviderFactory {
	private LicenseErrorReporter featureCatalog;
	private LicenseExpiryNotifier settingsProvider;

	@Override
	public FeatureCatalog getFeatureCatalog() {
		// Each provider is created on first request and the same instance is returned afterwards.
		if(featureCatalog == null)
			featureCatalog = new LicenseErrorReporter();
		return featureCatalog;
	}
	
	@Override
	public LicenseListener getSettingsProvider() {
		if(settingsProvider == null)
			settingsProvider = new LicenseExpiryNotifier();
		return settingsProvider;
	}

}
