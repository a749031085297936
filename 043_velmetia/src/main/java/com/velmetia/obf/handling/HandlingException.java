package com.velmetia.obf.handling;

/**
 * Thrown by an error handler to stop the copy or paste it was told about.
 */
public class HandlingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HandlingException(String message) {
		super(message);
	}

	public HandlingException(String message, Throwable cause) {
		super(message, cause);
	}
}
