/*
 * Pairs a LicenseService with an optional policy list. The one-argument constructor passes null,
 * which AbstractLicense turns into an empty list.
 */
package com.velmetia.licensing.license;

import java.util.List;

import com.velmetia.licensing.LicenseService;
import com.velmetia.licensing.policy.Policy;

public class TrialLicense extends AbstractLicense implements PolicyHolder {
    private final LicenseService trialKey;

    public TrialLicense(LicenseService trialKey) {
        this(trialKey, null);
    }

    public TrialLicense(LicenseService trialKey, List<Policy> policies) {
        super(policies);

        this.trialKey = trialKey;
    }

    public LicenseService getTrialKey() {
        return trialKey;
    }
}
