/*
 * Defines one error-severity log message with a single %s placeholder, reported under a fixed
 * plugin identifier.
 */
package com.velmetia.editing;

import com.velmetia.logging.LogMessage;

public enum RollbackMessage implements LogMessage {
	OPERATION_ROLLBACK("%s failed, changes have been rolled back", Severity.ERROR);
	
	private final String message;
	private final Severity severity;

	RollbackMessage(final String message, final Severity severity) {
		this.message = message;
		this.severity = severity;
	}
	
	@Override
	public String getPlugin() {
		return "com.velmetia.umllab";
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

}
