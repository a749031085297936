package com.velmetia.obf.exception;

/**
 * A licence that cannot be obtained, checked or released.
 */
public class LicenseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(Throwable cause) {
		super(cause);
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
