/*
 * Holds one license entry as a Policy: a LicenseService, license code, product code, edition and
 * expiry time, all set once in the constructor. trialKey and expiry are public final fields, and
 * the other three values are read through getters.
 */
package com.velmetia.licensing.policy;

import org.joda.time.DateTime;

import com.velmetia.licensing.LicenseService;

public class LicenseRecord implements Policy {
    public final LicenseService trialKey;
    public final DateTime expiry;
    private final String productCode;
    private final String edition;
    private final String licenseCode;

    public LicenseRecord(LicenseService trialKey, String licenseCode, String productCode, String edition,
                         DateTime expiry) {
        this.trialKey = trialKey;
        this.productCode = productCode;
        this.edition = edition;
        this.licenseCode = licenseCode;
        this.expiry = expiry;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getEdition() {
        return edition;
    }

    public String getLicenseCode() {
        return licenseCode;
    }
}
