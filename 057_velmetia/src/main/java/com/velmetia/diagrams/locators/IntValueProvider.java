package com.velmetia.diagrams.locators;

/**
 * Supplies an int that is read each time getValue is called.
 */
public interface IntValueProvider {

	/**
	 * Get the current value
	 * @return The value
	 */
	int getValue();
	
}
