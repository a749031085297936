/*
 * Shared request-type keys, implicitly public static final; the request constructors use
 * CREATE_RELATIVE_BENDPOINT, MOVE_ANCHOR and MOVE_TO.
 */
package com.velmetia.obf.requests;

public interface RequestTypes {
    static final String CREATE_RELATIVE_BENDPOINT = "createRelativeBendpoint";
    static final String MOVE_ANCHOR = "moveAnchor";
    static final String DELETE_BENDPOINT = "deleteBendpoint";
    static final String MOVE_TO = "moveTo";
    static final String REMOVE_ALL_BENDS = "removeAllBends";
}
