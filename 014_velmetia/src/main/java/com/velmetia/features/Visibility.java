package com.velmetia.features;

/**
 * Visibility of a feature. UNKNOWN is used where the source of the feature does not tell.
 */
public enum Visibility {
    PUBLIC, PROTECTED, PACKAGE, PRIVATE, UNKNOWN
}
