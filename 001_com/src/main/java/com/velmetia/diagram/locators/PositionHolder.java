/*
 * Returns the side value fixed at construction as its position.
 */
package com.velmetia.diagram.locators;

public class PositionHolder implements Positioned {

	private final int side;
	
	public PositionHolder(int side) {
		this.side = side;
	}
	
	@Override
	public int getPosition() {
		return side;
	}

}
