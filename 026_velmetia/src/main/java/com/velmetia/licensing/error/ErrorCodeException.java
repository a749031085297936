/*
 * License exception that carries a LicenseError and uses that error's message as its own.
 */
package com.velmetia.licensing.error;

public class ErrorCodeException extends LicenseException {

	private final LicenseError error;

	public ErrorCodeException(LicenseError error) {
		super(error.getMessage());
		this.error = error;
	}

	public LicenseError getError() {
		return error;
	}

}
