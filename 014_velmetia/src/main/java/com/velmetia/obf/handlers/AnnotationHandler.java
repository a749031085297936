/*
 * Extends the features annotation type with access to the standard Java annotation instance it
 * wraps.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.annotation.Annotation;

public interface AnnotationHandler extends Annotation {
    java.lang.annotation.Annotation getAnnotation();
}
