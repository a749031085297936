/*
 * Kinds that a parse result node can have; UNKNOWN is the default a new ParseNode starts with.
 */
package com.velmetia.editing.parse;

/**
 * Kinds of parse nodes.
 *
 */
public enum ParseNodeKind {
    CLASSNAME,
    ATTRIBUTE,
    OPERATION,
    PARAMETER,
    STEREOTYPE,
    NESTEDCLASSNAME,
    PACKAGE,
    OBJECT,
    ATTRIBUTEASSIGNMENT,
    UNKNOWN
}
