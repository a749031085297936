/*
 * Runtime-retained annotation for types that carries a single targetType class, which can be read
 * by reflection.
 */
package com.velmetia.licensing.encoding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeBinding {

    public abstract Class<?> targetType();

}
