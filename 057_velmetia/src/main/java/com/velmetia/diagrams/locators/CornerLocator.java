package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Utility locator to position a handle at a corner of the figure.
 *
 */
public class CornerLocator extends FigureAlignmentLocator {

	/**
	 * Constructs the handle locator using the given alignment constant and
	 * aligned relative to the specified figure.
	 * 
	 * @param f  the reference figure to base location off of
	 * @param alignment the alignment constant used when positioning the handles
	 * within the figure given
	 */
	public CornerLocator(IFigure f, int alignment) {
		super(f, alignment);
	}

	/**
	 *  Constructs the handle locator using the given alignment constant and offsets
	 * @param f  the reference figure to base location off of
	 * @param alignment the alignment constant used when positioning the handles
	 * within the figure given
	 * @param offsetX the x orientation offset in
	 * @param offsetY the y orientation offset in
	 */
	public CornerLocator(IFigure f, int alignment, int offsetX, int offsetY) {
		super(f, alignment, offsetX, offsetY);
	}

	/**
	 * oldLoc is taken as the corner named by the alignment. For example, a 10x10 size at (50,50)
	 * with SOUTH_EAST gives (40,40). NORTH_WEST and other values need no shift.
	 */
	protected Rectangle getNewBounds(Dimension prefSize, Point oldLoc) {
		Rectangle newBounds = new Rectangle(oldLoc, prefSize);
		switch (getAlignment()) {
			case PositionConstants.SOUTH_WEST :
				newBounds.translate(0, -prefSize.height);
				break;
			case PositionConstants.SOUTH_EAST :
				newBounds.translate(-prefSize.width, -prefSize.height);
				break;
			case PositionConstants.NORTH_EAST :
				newBounds.translate(-prefSize.width, 0);
				break;
		}    
		// The offsets apply after the corner shift, for every alignment.
		newBounds.translate(getOffsetX(), getOffsetY());
		return newBounds;
	}
	
	
	/**
	 * @see org.eclipse.draw2d.Locator#relocate
	 */
	public void relocate(IFigure target)
	{
		// Positioning is left entirely to the superclass, which uses getNewBounds above.
		super.relocate(target);
	}
	
	

	
	

	
}
