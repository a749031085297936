package com.velmetia.obf.listener;

import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.notice.LicenseNotice;
import com.velmetia.obf.provider.LicenseDataFlag;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.List;

/**
 * Passes everything on to the listener of the licensing frontend. Without a frontend listener the
 * licensing is not interactive and not suspended, and the user is asked nothing.
 */
public class ForwardingFloatingListener implements FloatingLicenseListener {
	private static FloatingLicenseListener delegate() {
		UmlLabPlugin plugin = UmlLabPlugin.getInstance();
		return plugin == null ? null : plugin.getLicensingFrontend().getLicenseListener();
	}

	public boolean isInteractive() {
		FloatingLicenseListener delegate = delegate();
		return delegate != null && delegate.isInteractive();
	}

	public boolean isSuspended() {
		FloatingLicenseListener delegate = delegate();
		return delegate != null && delegate.isSuspended();
	}

	public void onStateChanged(LicenseManager manager, boolean noProvider, String message) {
		FloatingLicenseListener delegate = delegate();
		if (delegate != null) {
			delegate.onStateChanged(manager, noProvider, message);
		}
	}

	public void onProductsChanged(List<LicenseNotice> notices) {
		FloatingLicenseListener delegate = delegate();
		if (delegate != null) {
			delegate.onProductsChanged(notices);
		}
	}

	public boolean onRequest(LicenseManager manager, LicenseProvider provider, LicenseDataFlag conditions) {
		FloatingLicenseListener delegate = delegate();
		return delegate != null && delegate.onRequest(manager, provider, conditions);
	}
}
