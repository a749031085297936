package com.velmetia.features;

import java.util.Iterator;
import java.util.Map;

/**
 * A field whose values are reached by key, like a map or an indexed field. Each operation may throw
 * UnsupportedOperationException if the field does not support it.
 */
public interface QualifiedFieldHandler extends FieldHandler {

    ClassHandler getKeyType();

    String getKeyName() throws UnsupportedOperationException;

    /**
     * @return an iterator of the values
     */
    Iterator iterator(Object owner) throws UnsupportedOperationException;

    Iterator iteratorOfKeys(Object owner) throws UnsupportedOperationException;

    Iterator<Map.Entry> iteratorOfEntries(Object owner) throws UnsupportedOperationException;

    int size(Object owner) throws UnsupportedOperationException;

    boolean containsKey(Object owner, Object key) throws UnsupportedOperationException;

    boolean containsValue(Object owner, Object value) throws UnsupportedOperationException;

    void removeKey(Object owner, Object key) throws UnsupportedOperationException;

    void removeValue(Object owner, Object value) throws UnsupportedOperationException;

    void remove(Object owner, Object key, Object value) throws UnsupportedOperationException;

    Map getMap(Object owner) throws UnsupportedOperationException;
}
