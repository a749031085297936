package com.velmetia.features;

/**
 * A single valued field.
 */
public interface PlainFieldHandler extends FieldHandler {

    Object get(Object owner);

    void set(Object owner, Object value);
}
