package com.velmetia.features;

import java.util.Collection;
import java.util.Iterator;

/**
 * A many valued field. Each operation may throw UnsupportedOperationException if the field does not
 * support it.
 */
public interface CollectionFieldHandler extends FieldHandler {

    void add(Object owner, Object element) throws UnsupportedOperationException;

    void remove(Object owner, Object element) throws UnsupportedOperationException;

    boolean contains(Object owner, Object element) throws UnsupportedOperationException;

    int size(Object owner) throws UnsupportedOperationException;

    Iterator iterator(Object owner) throws UnsupportedOperationException;

    Collection getCollection(Object owner) throws UnsupportedOperationException;
}
