package com.velmetia.obf.lattice;

import com.velmetia.logic.TriState;

import java.io.Serializable;

// A symbolic value that can be compared to a string or to another value,
// with a three-valued result.

public interface Value extends Serializable {
	boolean asBoolean();
	String asString();
	TriState compareString(String string);
	TriState compareValue(Value other);
	/**
	 * Lets a value drop what it links to; several implementations do nothing.
	 */
	void release();
}
