/*
 * Decides whether a usage event may be sent. Events built on AbstractUsageEvent are allowed only
 * when an active license provider exists and reports acceptance; any other event is always
 * allowed.
 */
package com.velmetia.obf.umllab;

import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.uml.messages.UmlLabPlugin;

import de.ixveza.platform.analytics.TnCAcceptanceProvider;
import de.ixveza.platform.analytics.UsageEvent;

public class UsageEventTnCAcceptance implements TnCAcceptanceProvider {

	@Override
	public boolean isAllowedToSend(UsageEvent event) {
		if (event instanceof AbstractUsageEvent) {
			LicenseManager licenseManager = UmlLabPlugin.getInstance().getSharedState();
			// A missing license manager or active provider counts as not accepted, so those events
			// are blocked.
			LicenseProvider provider = licenseManager != null ? licenseManager.getActiveProvider() : null;
			return provider != null && provider.isAccepted();
		}
		return true;
	}

}
