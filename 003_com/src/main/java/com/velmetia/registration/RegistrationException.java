/*
 * Abstract checked base for the registration exceptions; its four constructors pass message and
 * cause unchanged to Exception.
 */
package com.velmetia.registration;

public abstract class RegistrationException extends Exception {

	public RegistrationException() {
		super();
	}

	public RegistrationException(String message, Throwable cause) {
		super(message, cause);
	}

	public RegistrationException(String message) {
		super(message);
	}

	public RegistrationException(Throwable cause) {
		super(cause);
	}

}
