package com.velmetia.obf.assist;

/**
 * Exception that carries a description.
 */
public class ContentAssistException extends Exception implements DescribedError {
	private static final long serialVersionUID = 1L;
	/** The provided description. */
	private final String description;
	/**
	 * Constructs an exception with the provided description.
	 * 
	 * @param description
	 *            the description
	 */
	public ContentAssistException(String description) {
		// No message is passed to Exception, so getMessage() returns null; the text is only
		// available through getDescription().
		this.description = description;
	}
	@Override
	public String getDescription() {
		return description;
	}
}
