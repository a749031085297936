package com.velmetia.obf.ast;

/**
 * Marker type with no members of its own; AddOperation implements it.
 */
public interface Operand extends Expressible {
	// intentionally empty
}
