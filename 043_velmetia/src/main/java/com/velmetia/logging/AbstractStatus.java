package com.velmetia.logging;

/**
 * Abstract super class for all implementations of
 * {@link LogMessage} that provides basic implementations of
 * the {@link LogMessage#getMessage() message} and
 * {@link LogMessage#getSeverity() severity} attribute accessors.
 * 
 */
public abstract class AbstractStatus implements LogMessage
{

	/**
	 * The message
	 */
	protected final String message;

	/**
	 * The severity
	 */
	protected final Severity severity;

	
	/**
	 * Initializes me.
	 * 
	 * @param message my message template
	 * @param severity my severity
	 */
	public AbstractStatus(String message, Severity severity) {
		super();
		
		// Both values are stored as given, with no null check, and subclasses read the protected
		// fields directly.
		this.message = message;
		this.severity = severity;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Severity getSeverity() {
		return severity;
	}

}
