package com.velmetia.features;

import java.util.Iterator;

/**
 * A feature with parameters: a method or a constructor.
 */
public interface ParameterizedFeatureHandler extends FeatureHandler {

    Iterator<ClassHandler> iteratorOfParameterTypes();

    int sizeOfParameterTypes();

    /**
     * @return the class names of the parameter types
     */
    String[] getParameterTypes();

    /**
     * @return the parameter names, or <code>null</code> if they are not known
     * @throws UnsupportedOperationException if the handler does not support this
     */
    Iterator<String> iteratorOfParameterNames() throws UnsupportedOperationException;
}
