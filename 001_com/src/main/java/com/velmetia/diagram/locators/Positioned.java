/*
 * Lets a caller read one integer position from an implementing object.
 */
package com.velmetia.diagram.locators;

public interface Positioned {

	public int getPosition();
	
}
