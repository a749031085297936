package com.velmetia.umllab.startup;

import com.velmetia.obf.model.License;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.umllab.ui.UmlLabPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IStartup;

/**
 * If no valid license is available at startup, asks the user for a
 * license.
 * 
 */
@SuppressWarnings("restriction")
public class LicenseStartup implements IStartup {

	private static final String ENSURE_LICENSE_AT_STARTUP_KEY = "com.velmetia.umllab.dontshow.ensureLicenseAtStartup";

	@Override
	public void earlyStartup() {
		final IPreferenceStore preferenceStore = com.velmetia.obf.workbench.UmlLabPlugin
				.getInstance().getPreferenceStore();
		// Defaults to true, so the license check runs on every startup until the key is set to
		// false.
		preferenceStore.setDefault(
				ENSURE_LICENSE_AT_STARTUP_KEY, true);
		if (preferenceStore.getBoolean(ENSURE_LICENSE_AT_STARTUP_KEY)) {
			License license;
			try {				
				license = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState().activateLicenseFull(
						true, null, false,
						true);
			} catch (LicenseException e) {
				// A LicenseException counts as having no license and leads to the request below.
				license = null;
			}
			/*
			 * If no valid license is available, ask the user for one once;
			 * the key is cleared afterwards.
			 */
			if (license == null) {
				// earlyStartup does not run on the UI thread, so the request is queued on the
				// display thread.
				UmlLabPlugin.getStandardDisplay().asyncExec(
						new Runnable() {
							public void run() {
								try {
									com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState()
											.obtainLicenseChecked(null, true, true);
								} catch (LicenseException e) {
									return;
								} finally {
									// The finally block clears the key even when the request fails
									// or is abandoned, so the user is asked at most once.
									preferenceStore
											.setValue(
													ENSURE_LICENSE_AT_STARTUP_KEY,
													false);
								}
							}
						});
			}
		}
	}

}
