package com.velmetia.obf.util;

/**
 * An int that a layouter fills in for its caller, such as the index of a node's circle.
 */
public class IntHolder {
	private int value;

	public void setValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
