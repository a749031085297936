package com.velmetia.features;

/**
 * The handler of an array class.
 */
public interface ArrayHandler extends ClassHandler {

    /**
     * @return the handler of the element type
     */
    ClassHandler getComponentType();
}
