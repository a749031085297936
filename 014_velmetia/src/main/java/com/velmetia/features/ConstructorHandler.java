package com.velmetia.features;

import com.velmetia.features.error.InvocationException;

/**
 * A constructor of a class.
 */
public interface ConstructorHandler extends ParameterizedFeatureHandler {

    /**
     * @return the new instance
     * @throws InvocationException wrapping whatever the constructor threw
     */
    Object newInstance(Object... args) throws InvocationException;
}
