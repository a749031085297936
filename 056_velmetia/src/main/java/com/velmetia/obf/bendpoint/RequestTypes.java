/*
 * Request type keys, three of which are set by this package's request constructors.
 */
package com.velmetia.obf.bendpoint;

public interface RequestTypes {

	String CREATE_RELATIVE_BENDPOINT = "createRelativeBendpoint";

	String MOVE_ANCHOR = "moveAnchor";

	String DELETE_BENDPOINT = "deleteBendpoint";

	String MOVE_TO = "moveTo";

	String REMOVE_ALL_BENDS = "removeAllBends";
}
