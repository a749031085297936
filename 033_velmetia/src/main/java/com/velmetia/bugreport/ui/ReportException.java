package com.velmetia.bugreport.ui;

/**
 * Generic Exception type for any sort of error that could occur during report creating.
 */
public class ReportException extends Exception {

	/**
	 * Fixed serial version, since Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public ReportException(String message) {
		super(message);
	}

	public ReportException(String message, Throwable cause) {
		super(message, cause);
	}

}
