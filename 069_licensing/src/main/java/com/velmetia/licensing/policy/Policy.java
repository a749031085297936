/*
 * Marker interface with no methods, implemented by policy types such as LicenseRecord and listed
 * by PolicyHolder.
 */
package com.velmetia.licensing.policy;

public interface Policy {
}
