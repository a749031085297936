package com.velmetia.diagrams.locators;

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
 * Adds an extra consideration to {@link #relocate(IFigure)} that lets 
 * handles on a figure that defines a {@link CompoundBorder outer border} 
 * render itself proper outside that border.
 */
public class HandleBoundsLocator extends MoveHandleLocator {

	public HandleBoundsLocator(IFigure ref) {
		super(ref);
	}

	/**
	 * Positions target figure and its referenced handle bounds relative to the
	 * reference figure. If the reference is an instance of HandleBounds, it is
	 * used for positioning, else its bounds are used.
	 * <p>
	 * If the reference figure implements {@link HandleBounds}, then the
	 * {@link org.eclipse.draw2d.geometry.Rectangle Rectangle} returned from that is used. Else,
	 * {@link IFigure#getBounds() getBounds()} is used. A Rectangle is created
	 * using these bounds, then it is translated to absolute coordinates, then
	 * to relative coordinates based on the target figure's parent. Then it is
	 * set to the target figure. In other words, it changes the origin of the
	 * coordinate system and relocates the target figure accordingly.
	 * <p>
	 * If the target figure has a CompoundBorder, the insets of its outer
	 * border enlarge the bounds.
	 *
	 * @param target
	 *            the target figure
	 */
	public void relocate(IFigure target) {
		Rectangle handleBounds;
		if (getReference() instanceof HandleBounds)
			handleBounds = ((HandleBounds)getReference()).getHandleBounds();
		else
			handleBounds = getReference().getBounds();
		Border border = target.getBorder();
		Insets insets = null;
		// Only a CompoundBorder's outer border contributes; any other border, or none, yields zero
		// insets.
		if (border instanceof CompoundBorder)
			// Use the outer border's insets to make the handle pop out of the bounds.
			insets = ((CompoundBorder) border).getOuterBorder().getInsets(target);
		if (insets == null)
			insets = Figure.NO_INSETS;
		
		// Building a new PrecisionRectangle leaves the reference's handle bounds untouched and
		// keeps fractional coordinates through the translations.
		Rectangle r = new PrecisionRectangle(handleBounds);
		// The conversion to absolute through the reference must come before the conversion to
		// relative through the target.
		getReference().translateToAbsolute(r);
		target.translateToRelative(r);
		
		// Grows the bounds outward by the insets: 100x50 at (10,10) with insets of 3 becomes
		// 106x56 at (7,7).
		r.translate(-insets.left, -insets.top);
		r.resize(insets.getWidth(), insets.getHeight());

		target.setBounds(r);
	}

	
	
}
