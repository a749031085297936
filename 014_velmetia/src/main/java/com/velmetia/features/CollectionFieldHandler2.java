package com.velmetia.features;

import java.util.Iterator;

/**
 * As in ValueFieldHandler, each operation takes the owning object plus a key. An implementation
 * may refuse any single operation with UnsupportedOperationException.
 */
public interface CollectionFieldHandler2 extends QualifiedFieldHandler {

    /**
     * Returns an iterator for the specified key
     *
     * @throws UnsupportedOperationException
     *             if not supported
     */
    Iterator iteratorPerKey(Object object, Object key) throws UnsupportedOperationException;

    /**
     * Assign the new Collection keeping unmodified values and inserting the deltaValue
     *
     * @throws UnsupportedOperationException
     *             if not supported
     */
    public void assign(Object featureObject, Object key, Object deltaValue) throws UnsupportedOperationException;

    /**
     * Returns the number of elements of the collection.
     *
     * @throws UnsupportedOperationException
     *             if not supported
     */
    int size(Object object, Object key) throws UnsupportedOperationException;
}
