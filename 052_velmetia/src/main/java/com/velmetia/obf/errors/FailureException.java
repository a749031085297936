package com.velmetia.obf.errors;

/**
 * Thrown by templates to stop a code generation with a message.
 */
public class FailureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FailureException(String message) {
		super(message);
	}
}
