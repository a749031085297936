package com.velmetia.obf.directedit;

/**
 * This exception is thrown when a Parsing exception occurs.
 * 
 *
 */
public class ParseFailureException extends RuntimeException {

	private static final long serialVersionUID = -4470078014553626609L;

	/**
	 * @param msg the message to set
	 * @param e the exception to wrap
	 */
	public ParseFailureException(String msg, Throwable e) {
		// Unchecked; ParsingDirectEditManager.handleDefaultSelection catches it and shows its
		// message in the error tooltip.
		super(msg, e);
	}
}
