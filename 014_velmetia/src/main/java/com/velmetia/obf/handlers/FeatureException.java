package com.velmetia.obf.handlers;

/**
 * Runtime exception of the features module.
 * 
 */
public class FeatureException extends RuntimeException {

    /**
     * Instantiates a new exception with the specified message.
     * 
     * @param msg
     *            the message
     */
    public FeatureException(final String msg) {
        super(msg);
    }

    /**
     * Instantiates a new exception with the specified message and a cause.
     * 
     * @param msg
     *            the message
     * @param cause
     *            the causing exception
     */
    public FeatureException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

	/**
	 * RuntimeException(Throwable) takes the cause's toString() as the message, or null when the
	 * cause is null.
	 */
	public FeatureException(Throwable th) {
		super(th);
	}

}
