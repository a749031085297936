package com.velmetia.obf.exception;

/**
 * There is no licence valid now: none at all, one not valid yet, or one that has expired.
 */
public class LicenseExpiredException extends LicenseException {
	private static final long serialVersionUID = 1L;

	public LicenseExpiredException(String message) {
		super(message);
	}

	public LicenseExpiredException(String message, Throwable cause) {
		super(message, cause);
	}
}
