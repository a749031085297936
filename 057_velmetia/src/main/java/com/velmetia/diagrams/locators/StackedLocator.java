package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Represents a locator for figures stacked side by side, e.g. button handles
 * placed next to each other along a figure.
 *
 */
public class StackedLocator extends FigureAlignmentLocator
{
	/**
	 * The behaviour of this Locator is like a NORTH_WEST locator but with some vertical offset needed
	 */
	private static final int VERTICAL_OFFSET = 5;
	
	/**
	 * Horizontal spacing
	 */
	private static final int SPACING = 7;
	
	private final int index;

	/**
	 * @param figure the reference figure
	 * @param index the position of the figure in the stack
	 */
	public StackedLocator(IFigure figure, int index) 
	{
		super(figure, PositionConstants.NORTH_WEST);
		this.index= index;
	}
	
	protected Rectangle getNewBounds(Dimension prefSize, Point oldLoc) 
	{
		Rectangle newBounds = super.getNewBounds(prefSize, oldLoc);
 
		// Starts one width right of north-west and VERTICAL_OFFSET up. Indexes 0 and 1 land in the
		// same place. Width 16 at index 3 moves 16 + 2*(16+7) = 62 to the right.
		newBounds.translate(prefSize.width, -VERTICAL_OFFSET);
		
		if (index > 1) {
			newBounds.translate((index-1)*prefSize.width, 0);
			newBounds.translate((index-1)*SPACING, 0);
		}

		return newBounds;
	}
	
}
