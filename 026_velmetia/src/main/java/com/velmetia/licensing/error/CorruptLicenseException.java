/*
 * License exception with a fixed corrupt-key message, optionally wrapping the failure that
 * revealed it.
 */
package com.velmetia.licensing.error;

public class CorruptLicenseException extends LicenseException {

	private static final String MESSAGE = "Corrupt license key.";

	public CorruptLicenseException() {
		super(MESSAGE);
	}

	public CorruptLicenseException(Throwable cause) {
		super(MESSAGE, cause);
	}
}
