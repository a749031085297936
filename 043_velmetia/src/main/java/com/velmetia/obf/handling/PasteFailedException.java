package com.velmetia.obf.handling;

/**
 * A paste that cannot be completed, for example because a referenced element is not found.
 */
public class PasteFailedException extends HandlingException {
	private static final long serialVersionUID = 1L;

	public PasteFailedException(String message) {
		super(message);
	}

	public PasteFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
