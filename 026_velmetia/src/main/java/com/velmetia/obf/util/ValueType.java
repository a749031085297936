/*
 * Annotation kept at run time and placed on types to record an associated Class, which reflection
 * can read.
 */
package com.velmetia.obf.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValueType {
    public Class<?> value();
}
