package com.velmetia.features;

import com.velmetia.features.error.InvocationException;

import java.util.Iterator;

/**
 * Reads and writes a field (or property) of the instances of a class.
 */
public interface FieldHandler extends FeatureHandler {

    /**
     * @return the value of the field in owner
     * @throws UnsupportedOperationException if the field cannot be read
     */
    Object read(Object owner) throws UnsupportedOperationException;

    /**
     * Changes the field in owner. Plain fields take newValue as the new value; collection fields add
     * newValue, or remove oldValue when newValue is <code>null</code>; qualified fields use key.
     *
     * @throws UnsupportedOperationException if the field cannot be written
     * @throws InvocationException if an accessor fails
     */
    void alter(Object owner, Object key, Object oldValue, Object newValue) throws UnsupportedOperationException,
            InvocationException;

    /**
     * @return <code>true</code> if the field can be read but not written
     */
    boolean isReadOnly();

    /**
     * @return whether the field is transient, or <code>null</code> if unknown
     */
    Boolean isTransient();

    /**
     * @throws UnsupportedOperationException if the handler does not support this
     */
    void setTransient(boolean isTransient) throws UnsupportedOperationException;

    /**
     * @return the methods that read or write this field, as declared by its class
     */
    Iterator<MethodHandler> iteratorOfDeclaredAccessMethods();
}
