package com.velmetia.obf.listener;

import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.notice.LicenseNotice;
import com.velmetia.obf.provider.LicenseDataFlag;
import com.velmetia.obf.provider.LicenseProvider;

import java.util.List;

/**
 * The user side of the licensing: it is asked to accept licence conditions and told about changes.
 */
public interface FloatingLicenseListener {
	/**
	 * Whether a user can be asked; otherwise conditions are accepted without asking.
	 */
	boolean isInteractive();

	/**
	 * Whether the licensing is suspended, e.g. while the machine is offline.
	 */
	boolean isSuspended();

	/**
	 * No licence could be activated.
	 *
	 * @param noProvider whether no licence provider is selected
	 * @param message why no licence was activated, or null
	 */
	void onStateChanged(LicenseManager manager, boolean noProvider, String message);

	/**
	 * A licence was activated with notices for the user.
	 */
	void onProductsChanged(List<LicenseNotice> notices);

	/**
	 * Asks the user to accept the licence conditions of a provider.
	 *
	 * @return whether the user accepted them
	 */
	boolean onRequest(LicenseManager manager, LicenseProvider provider, LicenseDataFlag conditions);
}
