package com.velmetia.features;

import com.velmetia.features.error.InvocationException;

/**
 * A method of a class.
 */
public interface MethodHandler extends ParameterizedFeatureHandler {

    /**
     * @param instance the receiver, ignored for a static method
     * @return the result of the method
     * @throws InvocationException wrapping whatever the method threw
     */
    Object invoke(Object instance, Object... args) throws InvocationException;

    /**
     * @return the field this method reads or writes, or <code>null</code>
     */
    FieldHandler getAccessedField();
}
