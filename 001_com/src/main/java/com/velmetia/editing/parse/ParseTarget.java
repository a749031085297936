/*
 * Kinds of text a parser can be aimed at, with NONE for no target.
 */
package com.velmetia.editing.parse;

public enum ParseTarget {
    CLASSNAME,
    ATTRIBUTE,
    OPERATION,
    STEREOTYPE,
    PACKAGE,
    NONE
}
