package com.velmetia.obf.errors;

/**
 * Thrown when a template cannot be translated. The expander reports it and goes on where the
 * failing statement has a parent node, and passes it on otherwise.
 */
public class ExpansionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExpansionException(final String message) {
		super(message);
	}

	public ExpansionException(final Throwable cause) {
		super(cause);
	}

	public ExpansionException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
