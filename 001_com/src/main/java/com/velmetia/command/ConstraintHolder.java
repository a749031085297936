package com.velmetia.command;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Provides access to the position and size used for laying out elements.
 */
public interface ConstraintHolder {

	/**
	 * Sets the given position and size as the layout bounds.
	 * 
	 * @param constraint
	 *            the position and size for the diagram element
	 */
	public void setConstraint(Rectangle constraint);

	/* Returns the element bounds. */
	public Rectangle getConstraint();

}
