package com.velmetia.obf.floating;

import java.io.IOException;

/**
 * A licence server answered with an error.
 */
public class LicenseIOException extends IOException {
	private static final long serialVersionUID = 1L;

	public LicenseIOException(String message) {
		super(message);
	}
}
