package com.velmetia.features.error;

/**
 * Thrown when a name that must start lower case, e.g. to build an accessor name from it, already
 * starts upper case.
 */
public class AlreadyUpperCaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlreadyUpperCaseException(String message) {
        super(message);
    }
}
