/*
 * Registration failure type for feedback, built from a message alone.
 */
package com.velmetia.registration;

public class FeedbackException extends RegistrationException {

	private static final long serialVersionUID = 1L;
	
	public FeedbackException(String message) {
		super(message);
	}

}
