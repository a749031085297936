/*
 * Callback contract for license state: it receives the refreshed license list and per-manager
 * change and close notifications, and answers whether a license of a given class may be used and
 * whether licensing is ready or offline.
 */
package com.velmetia.obf.callback;

import com.velmetia.obf.license.License;
import com.velmetia.obf.license.LicenseClass;
import com.velmetia.obf.licenseinfo.LicenseInfo;
import com.velmetia.obf.licenselist.LicenseListEntry;
import com.velmetia.licensing.LicenseManager;

import java.util.List;

public interface LicenseListener {

    void updateLicenseList(List<LicenseListEntry> licenseList);

    boolean isAllowed(LicenseManager manager, LicenseClass licenseClass, License license);

    void onLicenseChange(LicenseManager manager, LicenseInfo newLicense);

    void onLicenseClosed(LicenseManager manager);

    boolean isReady();

    boolean isOffline();

}
