package com.velmetia.features;

/**
 * A field that refers to other objects: its kind, its adornment and its partner on the other side.
 */
public interface ReferenceHandler extends FieldHandler {

    Adornment getAdornment();

    /**
     * @return the reference of the other side of an association, or <code>null</code>
     */
    ReferenceHandler getAssociatedReference();

    ReferenceKind getReferenceKind();

    /**
     * @throws UnsupportedOperationException if it is not known whether the reference is derived
     */
    boolean isDerived() throws UnsupportedOperationException;
}
