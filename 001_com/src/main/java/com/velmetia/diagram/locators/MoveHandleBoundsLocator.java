package com.velmetia.diagram.locators;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.gef.handles.MoveHandleLocator;

/**
 * A MoveHandleLocator variant that widens the handle only by its border's outer insets.
 */
public class MoveHandleBoundsLocator extends MoveHandleLocator {

	/**
	 * Creates a new locator for the given reference figure.
	 *
	 * @param reference The reference figure providing the bounds of the handle to be relocated
	 */
	public MoveHandleBoundsLocator(IFigure reference) {
		super(reference);
	}

	/**
	 * Relocates the handle to the handle bounds (or bounds) of the reference
	 * figure, translated into the coordinate system of the given handle and
	 * widened by the insets of the handle's outer border.
	 *
	 * @see org.eclipse.draw2d.Locator#relocate(org.eclipse.draw2d.IFigure)
	 */
	@Override
	public void relocate(IFigure target) {
		Rectangle bounds;
		
		if (getReference() instanceof HandleBounds) {
			bounds = ((HandleBounds) getReference()).getHandleBounds();
		} else {
			bounds = getReference().getBounds();
		}
		
		Border border = target.getBorder();
		Insets insets = null;
		if (border instanceof CompoundBorder) {
			// Only a CompoundBorder's outer border counts; any other border leaves the bounds
			// unwidened.
			insets = ((CompoundBorder)border).getOuterBorder().getInsets(target);
		}
		if (insets == null) {
			insets = Figure.NO_INSETS;
		}
		// A new PrecisionRectangle keeps fractional values through zoomed coordinate conversions,
		// and leaves the reference's own bounds unchanged.
		Rectangle r = new PrecisionRectangle(bounds);
		getReference().translateToAbsolute(r);
		target.translateToRelative(r);
		// Example: insets of 2 on each side turn (10,10,50,30) into (8,8,54,34).
		r.translate(-insets.left, -insets.top);
		r.resize(insets.getWidth(), insets.getHeight());
		target.setBounds(r);
	}
	

}
