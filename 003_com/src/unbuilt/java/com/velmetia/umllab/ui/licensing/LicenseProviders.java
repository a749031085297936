/*
 * Supplies the license store, expiry checker, error notifier and renewer to the provider base.
 * Each is created on the first call to its getter, and later calls return that same cached
 * instance.
 */
package com.velmetia.umllab.ui.licensing;

import com.velmetia.obf.dialogs2.ExpiryNotifier;
import com.velmetia.obf.dialogs2.LicenseExpiryChecker;
import com.velmetia.obf.dialogs2.PersonalLicenseErrorDialog;
import com.velmetia.obf.dialogs2.RegistrationErrorDialog;
import com.velmetia.obf.providers.ExpiryChecker;
import com.velmetia.obf.providers.LicenseErrorNotifier;
import com.velmetia.obf.providers.LicenseProviderBase;
import com.velmetia.obf.providers.LicenseRenewer;
import com.velmetia.obf.providers.LicenseStore;

public class LicenseProviders extends LicenseProviderBase {

	private ExpiryNotifier store;
	private com.velmetia.obf.dialogs2.LicenseExpiryChecker validator;
	private com.velmetia.obf.dialogs2.PersonalLicenseErrorDialog updater;
	private com.velmetia.obf.dialogs2.RegistrationErrorDialog renewer;

	/**
	 * The field's concrete type differs from the getter's return type, so callers get the instance
	 * only through the provider interface.
	 */
	public LicenseStore getStore() {
		if (store == null)
			store = new ExpiryNotifier();
		return store;
	}

	public ExpiryChecker getValidator() {
		if (validator == null)
			validator = new LicenseExpiryChecker();
		return validator;
	}

	public LicenseErrorNotifier getUpdater() {
		if (updater == null)
			updater = new PersonalLicenseErrorDialog();
		return updater;
	}

	public LicenseRenewer getRenewer() {
		if (renewer == null)
			renewer = new RegistrationErrorDialog();
		return renewer;
	}

}
