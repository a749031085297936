package com.velmetia.features;

/**
 * Kind of ownership a reference expresses. UNKNOWN means not (yet) declared, NONE a plain reference.
 */
public enum Adornment {
    UNKNOWN, NONE, USAGE, AGGREGATION, COMPOSITION, PARENT
}
