package com.velmetia.features.annotation;

import java.util.Iterator;

/**
 * Something that carries {@link Annotation}s: a class handler or a feature handler.
 */
public interface AnnotatedElement {

    /**
     * @return the declared annotations followed by the inherited ones
     */
    Iterator<Annotation> iteratorOfAnnotations();

    /**
     * @return the annotations declared directly on this element
     */
    Iterator<Annotation> iteratorOfDeclaredAnnotations();
}
