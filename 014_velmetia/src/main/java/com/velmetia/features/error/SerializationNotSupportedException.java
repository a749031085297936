package com.velmetia.features.error;

import com.velmetia.features.ClassHandler;

/**
 * Thrown by a class handler that cannot serialize values of its class.
 */
public class SerializationNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient ClassHandler classHandler;

    public SerializationNotSupportedException(String message, ClassHandler classHandler) {
        super(message);
        this.classHandler = classHandler;
    }

    public ClassHandler getClassHandler() {
        return classHandler;
    }
}
