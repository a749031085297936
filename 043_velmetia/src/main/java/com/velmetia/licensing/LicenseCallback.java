/*
 * Receives a License once it has been obtained.
 */
package com.velmetia.licensing;

import com.velmetia.obf.model.License;

public interface LicenseCallback {

    public abstract void onLicenseReceived(License license);
}
