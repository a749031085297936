/*
 * Passes every license listener callback on to whatever listener the plugin's licensing frontend
 * supplies at the moment of the call. When none is registered, notifications are dropped and every
 * query answers false. Without a listener, then, no license is allowed, and the state reads as
 * neither ready nor offline.
 */
package com.velmetia.obf.callback;

import com.velmetia.obf.license.License;
import com.velmetia.obf.license.LicenseClass;
import com.velmetia.obf.licenseinfo.LicenseInfo;
import com.velmetia.obf.licenselist.LicenseListEntry;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.plugin.UmlLabPlugin;

import java.util.List;

public class ForwardingLicenseListener implements LicenseListener {

    /**
     * Looked up afresh on each call, so two calls in one operation may reach different listeners
     * if the registered one changes in between.
     */
    private LicenseListener getLicenseListener() {
        return UmlLabPlugin.getInstance().getLicensingFrontend().getLicenseListener();
    }

    @Override
    public void updateLicenseList(List<LicenseListEntry> licenseList) {
        LicenseListener licenseListener = getLicenseListener();
        if (licenseListener != null) licenseListener.updateLicenseList(licenseList);
    }

    @Override
    public boolean isAllowed(LicenseManager manager, LicenseClass licenseClass, License license) {
        LicenseListener licenseListener = getLicenseListener();
        if (licenseListener != null) return licenseListener.isAllowed(manager, licenseClass, license);
        // Denying by default means license use is refused until a listener is registered.
        return false;
    }

    @Override
    public void onLicenseChange(LicenseManager manager, LicenseInfo newLicense) {
        LicenseListener licenseListener = getLicenseListener();
        if (licenseListener != null) licenseListener.onLicenseChange(manager, newLicense);
    }

    @Override
    public void onLicenseClosed(LicenseManager manager) {
        LicenseListener licenseListener = getLicenseListener();
        if (licenseListener != null) licenseListener.onLicenseClosed(manager);
    }

    @Override
    public boolean isReady() {
        LicenseListener licenseListener = getLicenseListener();
        if (licenseListener != null) return licenseListener.isReady();
        // With no listener registered, callers see the licensing side as not ready.
        return false;
    }

    @Override
    public boolean isOffline() {
        LicenseListener licenseListener = getLicenseListener();
        if (licenseListener != null) return licenseListener.isOffline();
        // Offline also defaults to false, so without a listener the state reads as online but not
        // ready.
        return false;
    }

}
