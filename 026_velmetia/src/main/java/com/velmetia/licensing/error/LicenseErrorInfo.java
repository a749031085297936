/*
 * Contract for an error that exposes a numeric code and a description text.
 */
package com.velmetia.licensing.error;

public interface LicenseErrorInfo {

	public abstract int getErrorCode();

	public abstract String getDescription();
}
