/*
 * Unchecked carrier for debug, lookup and invocation failures, or for a plain message.
 */
package com.velmetia.debug.js;

public class DebugWrapperException extends RuntimeException {
	public DebugWrapperException(Throwable cause) {
		super(cause);
	}

	public DebugWrapperException(String message) {
		super(message);
	}
}
