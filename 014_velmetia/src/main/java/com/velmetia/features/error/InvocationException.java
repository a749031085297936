package com.velmetia.features.error;

/**
 * Wraps the failure of an invoked method, constructor or accessor; the cause is the original
 * exception.
 */
public class InvocationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvocationException(Throwable cause) {
        super(cause);
    }
}
