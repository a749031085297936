/*
 * Stand-in for the Mylyn Trac connector (not served): a failed request to a Trac repository.
 */
package org.eclipse.mylyn.internal.trac.core.client;

public class TracException extends Exception {

	private static final long serialVersionUID = 1L;

	public TracException(String message) {
		super(message);
	}

	public TracException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public TracException(String message, Throwable cause) {
		super(message, cause);
	}
}
