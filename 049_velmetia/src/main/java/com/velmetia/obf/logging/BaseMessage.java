package com.velmetia.obf.logging;

import com.velmetia.obf.errors.ErrorCode;

/**
 * A message constant of a plug-in: a format text with "%s" placeholders and its category. The
 * subclass names the plug-in.
 */
public abstract class BaseMessage implements ErrorCode {

	private final String message;

	private final ErrorCategory category;

	protected BaseMessage(String message, ErrorCategory category) {
		this.message = message;
		this.category = category;
	}

	public String getMessage() {
		return message;
	}

	public ErrorCategory getCategory() {
		return category;
	}

	@Override
	public String toString() {
		return message;
	}
}
