package com.velmetia.features;

/**
 * Reading and writing are separate capabilities: a handler may support one and throw
 * UnsupportedOperationException for the other.
 */
public interface ValueFieldHandler extends QualifiedFieldHandler {

    /**
     * Writes a new value to the field
     *
     * @throws UnsupportedOperationException
     *             if not supported
     */
    public void write(Object featureObject, Object key, Object newValue) throws UnsupportedOperationException;

    /**
     * Reads a value from the field
     *
     * @throws UnsupportedOperationException
     *             if not supported
     */
    Object read2(Object featureObject, Object key) throws UnsupportedOperationException;
}
