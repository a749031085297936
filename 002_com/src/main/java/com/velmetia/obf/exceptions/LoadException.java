package com.velmetia.obf.exceptions;

/**
 * Thrown when a template cannot be expanded while templates are loaded.
 */
public class LoadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
