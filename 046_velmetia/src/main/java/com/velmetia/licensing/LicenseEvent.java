package com.velmetia.licensing;

/**
 * A state reported to a {@link LicenseCallback}.
 */
public interface LicenseEvent {
}
