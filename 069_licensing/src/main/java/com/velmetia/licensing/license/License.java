/*
 * Contract for a license that names its product, license code, host and expiry, reports whether it
 * is active, and can be refreshed or released. activate and restore return a LicenseService;
 * methods that can fail throw the checked LicenseException.
 */
package com.velmetia.licensing.license;

import java.util.Calendar;
import java.util.Locale;

import com.velmetia.licensing.error.LicenseException;
import com.velmetia.licensing.LicenseService;

public interface License {

    PolicyHolder getPolicyHolder() throws LicenseException;

    LicenseService getTrialKey();

    short getFormatVersion();

    void refresh() throws LicenseException;

    void release();

    String getProductCode();

    String getLicenseCode();

    String getDisplayName();

    String getLocalizedName(Locale locale);

    Calendar getExpiryDate();

    String getHostId();

    boolean isActive();

    LicenseService activate(String activationCode) throws LicenseException;

    LicenseService restore(String key) throws LicenseException;

}
