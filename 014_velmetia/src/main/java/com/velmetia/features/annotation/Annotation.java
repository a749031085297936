package com.velmetia.features.annotation;

/**
 * An annotation of a class or feature: a name and values read by key.
 */
public interface Annotation {

    /**
     * @return the qualified name of the annotation type
     */
    String getName();

    /**
     * @return the value stored under key, or <code>null</code> if there is none
     */
    Object get(String key);
}
