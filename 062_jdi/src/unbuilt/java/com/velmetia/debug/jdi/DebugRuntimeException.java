/*
 * Unchecked wrapper that carries debug and lookup failures out of methods that do not declare
 * checked exceptions.
 */
package com.velmetia.debug.jdi;

public class DebugRuntimeException extends RuntimeException {

	public DebugRuntimeException(Throwable cause) {
		super(cause);
	}

	public DebugRuntimeException(String message) {
		super(message);
	}

}
