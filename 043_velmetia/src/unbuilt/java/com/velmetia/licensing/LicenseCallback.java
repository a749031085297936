package com.velmetia.licensing;

import com.velmetia.obf.license.License;

public interface LicenseCallback {

    public abstract void onLicenseReceived(License license);
}
