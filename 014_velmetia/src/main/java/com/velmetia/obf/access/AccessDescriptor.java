package com.velmetia.obf.access;

import com.velmetia.features.Adornment;
import com.velmetia.features.ReferenceKind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** annotation to describe access via reflection
 * between the annotated field or method and
 * some "partner", e.g. a field with its getter
 * and setter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD, ElementType.METHOD})
public @interface AccessDescriptor
{
    // These are keys for AnnotationHandler.get, one per element below. Each must equal its
    // element's method name exactly, since AnnotationWrapper.get returns null for an unknown name
    // instead of failing.
    public static final String NAME = "name";

    // "kind" is a ReferenceKind; the AccessorKind is read under accessFragment.
    public static final String KIND = "kind";

    public static final String PARTNER = "partner";

    public static final String ADORNMENT = "adornment";

    public static final String ACCESS_FRAGMENT = "accessFragment";

    public static final String DERIVED = "derived";

    /** name of entity contributing to a partial property,
     * i.e. the accessors field or method name
     */
    String name();

    /** identifies the kind of referenced entity contributing to a partial property,
     * e.g. a field, a method, etc. 
     */
    ReferenceKind kind() default ReferenceKind.UNKNOWN;

    /** name of related entity contributing to a partial property
     */
    String partner() default "";

    /** the type of adornment this entity is contributing to a partial property,
     */
    Adornment adornment() default Adornment.UNKNOWN;
    
    /** the kind of indirect access this annotated element provides
     */
    AccessorKind accessFragment() default AccessorKind.UNKNOWN;
    
    /** indicates the annotated element is derived
     */
    boolean derived() default false;
}
