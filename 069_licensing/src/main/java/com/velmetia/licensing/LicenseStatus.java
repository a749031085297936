package com.velmetia.licensing;

/**
 * Indicates the license status.
 */
public class LicenseStatus {

    /**
     * Only TRIAL_EXPIRED and UNKNOWN make a status unusable.
     */
    public enum TrialState {
        TRIAL_AVAILABLE,
        TRIAL_EXPANSION_AVAILABLE,
        TRIAL_ACTIVE,
        TRIAL_EXPIRED,
        UNKNOWN
    }

    private final LicensePeriod period;
    private final TrialState state;

    /**
     * The period may be null, for example for UNKNOWN states built by LicenseManager.toStatus.
     */
    public LicenseStatus(LicensePeriod period, TrialState state) {
        this.period = period;
        this.state = state;
    }

    /**
     * @return true if the trial state is active, available or expansion available, else false.
     */
    public boolean isUsable() {
        return state == TrialState.TRIAL_ACTIVE ||
               state == TrialState.TRIAL_AVAILABLE ||
               state == TrialState.TRIAL_EXPANSION_AVAILABLE;
    }

    public TrialState getState() {
        return state;
    }

    /**
     * @return the license period, may be null.
     */
    public LicensePeriod getPeriod() {
        return period;
    }
}
