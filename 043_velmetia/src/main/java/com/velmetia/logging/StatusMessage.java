/*
 * Lists the fixed log messages, each a String.format pattern with its severity, all sharing one
 * plugin id. A constant is passed to MessageStatus or to StatusLog's logMessage methods, which
 * format it with the arguments supplied.
 */
package com.velmetia.logging;

public enum StatusMessage implements LogMessage {
	
	/**
	 * This is DEBUG, so a log with the default WARNING threshold drops it.
	 */
	EXCEPTION_FORMATTING_STRING("An exception occurred while formatting the error message '%s'.", Severity.DEBUG),
	
	EXCEPTION_LOADING_MODEL("An exception occurred loading model '%s': %s", Severity.ERROR),
	
	WARNING_DIRTY_READONLY_MODEL(
			"Read-only model '%s' contains changes that will be lost on reload",
				Severity.WARNING),
	
	/**
	 * StatusLog fills %d with the number of statuses beyond the first 50. For example, 130
	 * statuses give "80 more log messages".
	 */
	MORE_LOG_MESSAGES("%d more log messages", Severity.WARNING),
	
	INFO_REFERENCING_UNDEFINED_PROFILE("Profile %s references undefined profile %s which will also be defined", Severity.INFO),
	ERROR_REFERENCING_UNDEFINED_ELEMENT("Profile %s references external element %s without a profile definition", Severity.ERROR),
	
	ERROR_SHOW_LICENSECONDITIONS("Cannot show license conditions in external viewer", Severity.ERROR),
    ERROR_STORE_TRIALLICENSE("Cannot store trial license", Severity.ERROR),
	;

	private final String message;
	private final Severity severity;
	
	StatusMessage(String message, Severity severity) {
		this.message = message;
		this.severity = severity;
	}
	
	public String getMessage() {
		return message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getPlugin() {
		return "com.velmetia.umllab";
	}

}
