/*
 * Unchecked exception reporting code generation failures, created from a message, a cause, or
 * both.
 */
package com.velmetia.codegen.exception;

public class CodegenException extends RuntimeException {

	public CodegenException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public CodegenException(final String message) {
		super(message);
	}

	public CodegenException(final Throwable cause) {
		super(cause);
	}

}
