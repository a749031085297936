/*
 * Plain license exception built from a message, with or without an underlying cause.
 */
package com.velmetia.licensing.error;

public class LicenseException2 extends LicenseException {

	public LicenseException2(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseException2(String message) {
		super(message);
	}
}
