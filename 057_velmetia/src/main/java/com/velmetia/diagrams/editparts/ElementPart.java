/*
 * Lists element parts such as name, type and visibility, plus NONE.
 */
package com.velmetia.diagrams.editparts;

public enum ElementPart {
    NAME,
    TYPE,
    VISIBILITY,
    BODY,
    CARDINALITY,
    DEFAULT_VALUE,

    NONE;
}
