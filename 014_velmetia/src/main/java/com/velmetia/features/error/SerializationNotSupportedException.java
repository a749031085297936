package com.velmetia.features.error;

import com.velmetia.features.ClassHandler;

import java.io.IOException;

/**
 * Thrown by a class handler that cannot serialize values of its class. Like other failures of
 * writing a value, it is an IOException.
 */
public class SerializationNotSupportedException extends IOException {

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
