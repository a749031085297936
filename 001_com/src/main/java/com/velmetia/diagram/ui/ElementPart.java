/*
 * Names seven element parts as enum constants, NONE included, with no behaviour.
 */
package com.velmetia.diagram.ui;

public enum ElementPart {
	NAME,
	TYPE,
	VISIBILITY,
	BODY,
    CARDINALITY,
    DEFAULT_VALUE,
    NONE;
}
