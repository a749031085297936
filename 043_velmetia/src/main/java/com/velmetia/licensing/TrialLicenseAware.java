/*
 * Adds trial data to a license provider: the trial period and one of four trial states.
 */
package com.velmetia.licensing;

import com.velmetia.obf.model.LicensePeriod;
import com.velmetia.obf.provider.LicenseProvider;

public interface TrialLicenseAware extends LicenseProvider {

    int FORMAT_VERSION = 1;

    public enum TrialStatus {
        TRIAL_AVAILABLE,
        TRIAL_EXPANSION_AVAILABLE,
        TRIAL_ACTIVE,
        TRIAL_EXPIRED
    }

    LicensePeriod getTrialInfo();

    TrialStatus getTrialStatus();

}
