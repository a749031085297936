package com.velmetia.features;

/**
 * Multiplicity of a field: a plain attribute, a to-one or a to-many reference, or one of them
 * reached by key. UNKNOWN means not
 * (yet) declared.
 */
public enum ReferenceKind {
    UNKNOWN, ATTRIBUTE, TO_ONE, TO_MANY, QUALIFIED_TO_ONE, QUALIFIED_TO_MANY
}
