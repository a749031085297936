package com.velmetia.features;

import java.util.Iterator;
import java.util.Map;

/**
 * A field whose values are reached by key, like a map or an indexed field. Each operation may throw
 * UnsupportedOperationException if the field does not support it.
 */
public interface QualifiedFieldHandler extends FieldHandler {

    /**
     * @return an iterator of the values
     */
    Iterator iterator(Object owner) throws UnsupportedOperationException;

    /**
     * @return an iterator of the key/value pairs
     */
    Iterator<Map.Entry> iteratorOfEntries(Object owner) throws UnsupportedOperationException;

    /**
     * @return the number of entries
     */
    int size(Object owner) throws UnsupportedOperationException;
}
