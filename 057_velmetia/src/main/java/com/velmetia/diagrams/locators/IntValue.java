package com.velmetia.diagrams.locators;

/**
 * An immutable int.
 * @see IntValueProvider
 */
public class IntValue implements IntValueProvider {

	/**
	 * Set once at construction; getValue always returns it.
	 */
	private final int value;
	
	/**
	 * Construct an immutable int.
	 * @param value int being immutably wrapped.
	 */
	public IntValue(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
}
