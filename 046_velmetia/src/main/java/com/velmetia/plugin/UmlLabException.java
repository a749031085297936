/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.velmetia.plugin;

public class UmlLabException extends RuntimeException {

	private static final long serialVersionUID = 7364797821751303232L;

	public UmlLabException(String message) {
		super(message);
	}

}
