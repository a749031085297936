package com.velmetia.obf.logging;

import com.velmetia.logging.LogMessage;

/**
 * A common base implementation of the {@link LogMessage} interface, holding a
 * message and a severity.
 */
public abstract class BaseStatus
		implements LogMessage {
	
	/** The message of this status. */
	protected final String message;
	
	/** The severity of this status. */
	protected final Severity severity;
	
	/**
	 * Initializes me with my message and severity.
	 * 
	 * @param message
	 *            my message
	 * @param severity
	 *            my severity
	 */
	public BaseStatus(String message, Severity severity) {
		super();
		
		// Neither value is checked; a null message or severity is stored and handed back unchanged
		// by the getters.
		this.message = message;
		this.severity = severity;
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
