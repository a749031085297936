package com.velmetia.obf.app;

import com.velmetia.obf.licensing.LicenseChecker;
import com.velmetia.uml.messages.UmlLabPlugin;

/**
 * The services the reverse-engineering user interface shares: the licence checker on the core's
 * licence manager.
 */
public final class AppContext {

	private static final AppContext INSTANCE = new AppContext();

	private LicenseChecker licenseChecker;

	private AppContext() {
	}

	public static AppContext getInstance() {
		return INSTANCE;
	}

	public synchronized LicenseChecker getLicenseChecker() {
		if (licenseChecker == null) {
			licenseChecker = new LicenseChecker(UmlLabPlugin.getInstance().getSharedState());
		}
		return licenseChecker;
	}
}
