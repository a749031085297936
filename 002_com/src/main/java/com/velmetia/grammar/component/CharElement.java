package com.velmetia.grammar.component;

/**
 * A stateful component that must be placed at a start offset of the input before it is advanced.
 */
public interface CharElement {

	void reset(int startIndex, char[] input);
}
