package com.velmetia.obf.convention;

/**
 * A convention definition could not be parsed.
 */
public class ConventionParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConventionParseException(String message) {
		super(message);
	}

	public ConventionParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
