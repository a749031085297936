package com.velmetia.features.io;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Represents an InputStream that features a custom build binary format.
 */
public abstract class BinaryInputStream extends InputStream {

    /**
     * @return The current stream location
     */
    public abstract long getPosition();

    /**
     * @return A long value
     */
    public abstract long readLong() throws IOException;

    /**
     * @return An integer value
     */
    public abstract int readInt() throws IOException;

    /**
     * Will read from the custom build index an string which the stream
     * ensures that is only read once from the stream.
     */
    public abstract String readRepeatingString() throws IOException;

    /**
     * @return A class handler which handles the discovered class
     */
    public abstract ClassHandler readClass() throws ClassNotFoundException, IOException;

    /**
     * @return A field handler that handles the discovered field
     */
    public abstract FieldHandler readField() throws NoSuchFieldException, IOException;

    /**
     * @return A string value
     */
    public abstract String readString() throws IOException;

    /**
     * @return The associated feature access module
     */
    public abstract FeatureAccessModule getFeatureAccessModule();

    /**
     * @return The used charset of the stream
     */
    public abstract Charset getCharset();

    /**
     * @return A boolean value
     */
    public abstract boolean readBoolean() throws IOException;

    /**
     * @return A boolean value
     */
    public abstract Boolean readBooleanObject() throws IOException;

    /**
     * @return An integer value
     */
    public abstract Integer readIntObject() throws IOException;

    /**
     * @return A long value
     */
    public abstract Long readLongObject() throws IOException;

    /**
     * @return A short value
     */
    public abstract Short readShortObject() throws IOException;

    /**
     * @return A byte value
     */
    public abstract Byte readByteObject() throws IOException;

    /**
     * @return The binary mapping instance
     */
    public abstract BinaryMapping getMapping();
}
