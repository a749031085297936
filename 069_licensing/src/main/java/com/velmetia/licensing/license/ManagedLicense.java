/*
 * Wraps a License and forwards name, host, license-code and release calls to it, along with a
 * floating flag fixed at construction. super(null) makes getPolicies always return an empty list.
 */
package com.velmetia.licensing.license;

import java.util.Locale;

public class ManagedLicense extends AbstractLicense implements PolicyHolder {
    private final License license;
    private final boolean floating;

    public ManagedLicense(License license, boolean floating) {
        super(null);

        this.license = license;
        this.floating = floating;
    }

    public String getLocalizedName(Locale locale) {
        return license.getLocalizedName(locale);
    }

    public String getHostId() {
        return license.getHostId();
    }

    public String getLicenseCode() {
        return license.getLicenseCode();
    }

    public void releaseLicense() {
        license.release();
    }

    public boolean isFloating() {
        return floating;
    }

}
