package com.velmetia.obf.ast;

/**
 * Thrown while a serialized template is read back when a handler it refers to cannot be found.
 */
public class RestoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RestoreException(String message) {
		super(message);
	}
}
