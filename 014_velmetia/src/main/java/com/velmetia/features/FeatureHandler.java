package com.velmetia.features;

import com.velmetia.features.annotation.AnnotatedElement;

import java.util.Iterator;

/**
 * A feature of a class: a field, a method or a constructor, as its {@link ClassHandler} finds it.
 */
public interface FeatureHandler extends AnnotatedElement {

    /**
     * @return the name of the feature
     */
    String getName();

    /**
     * @return the handler of the class declaring this feature
     */
    ClassHandler getClassHandler();

    /**
     * @return the type of a field, the return type of a method, or <code>null</code> if unknown
     */
    ClassHandler getType();

    Visibility getVisibility();

    boolean isStatic();

    /**
     * @return the redeclarations of this feature in the super classes, nearest first
     */
    Iterator<? extends FeatureHandler> iteratorOfOverriddenFeatures();
}
