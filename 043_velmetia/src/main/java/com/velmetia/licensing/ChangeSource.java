package com.velmetia.licensing;

import com.velmetia.obf.provider.LicenseProvider;

/**
 * Add-on to LicenseProvider that enables listener to notify certain types of
 * state changes.
 */
public interface ChangeSource extends LicenseProvider {

    /**
     * Adds a Licence change listener
     */
    void addListener(ChangeListener licenseChecker);

    /**
     * Removes a Licence change listener
     */
    void removeListener(ChangeListener licenseChecker);

}
