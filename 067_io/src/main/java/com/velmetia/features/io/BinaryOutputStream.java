package com.velmetia.features.io;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents an output stream that uses a custom build binary format
 */
@SuppressWarnings("unused")
public abstract class BinaryOutputStream extends BufferedOutputStream {

    /**
     * Subclasses inherit BufferedOutputStream buffering, so bytes reach the wrapped stream only
     * when the buffer fills, flush() is called or the stream is closed. Callers must flush or
     * close before the target data is complete or read elsewhere.
     */
    public BinaryOutputStream(OutputStream stream) {
        // The one-argument constructor keeps the default buffer size of BufferedOutputStream, so
        // small writes such as single ints or longs are collected in memory rather than passed
        // straight through.
        super(stream);
    }

    /**
     * Will retrieve the current position which the stream is writing to
     */
    public abstract long getPosition();

    /**
     * Will set the position which the stream is writing to
     */
    public abstract void setPosition(long position);

    /**
     * Will write a value of will only write it's reference index to this stream
     */
    public abstract void writeRepeatingString(String value) throws IOException;

    /**
     * Will write a string value to this stream
     */
    public abstract void writeString(String value) throws IOException;

    /**
     * Will write a long value to this stream
     */
    public abstract void writeLong(long value) throws IOException;

    /**
     * Will write a class value of will only write it's reference index to this stream
     */
    public abstract void writeClass(ClassHandler value) throws IOException;

    /**
     * Will write an integer value to this stream
     */
    public abstract void writeInt(int value) throws IOException;

    /**
     * Will write a field of will only write it's reference index to this stream
     */
    public abstract void writeField(FieldHandler value) throws IOException;

    /**
     * Will write a boolean value to this stream
     */
    public abstract void writeBooleanObject(Boolean value) throws IOException;

    /**
     * Will write a boolean value to this stream
     */
    public abstract void writeBoolean(boolean value) throws IOException;

    /**
     * Will write an integer value to this stream
     */
    public abstract void writeIntObject(Integer value) throws IOException;

    /**
     * Will write a long value to this stream
     */
    public abstract void writeLongObject(Long value) throws IOException;

    /**
     * Will write a short value to this stream
     */
    public abstract void writeShortObject(Short value) throws IOException;

    /**
     * Will write a byte value to this stream
     */
    public abstract void writeByteObject(Byte value) throws IOException;

}
