package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

import com.velmetia.obf.figures.OverlayProvider;

/**
 * Aligns a child figure against some edge, using an offset value to reduce overlapping. 
 * @see org.eclipse.draw2d.ConnectionLocator
 */
public class FigureAlignmentLocator extends AbstractLocator  {

	private final IFigure figure;
	private final int alignment;
	private final int offsetX;
	private final int offsetY;
	
	/**
	 * Associates a {@link #FigureAlignmentLocator(IFigure, int, int, int)}
	 * to an existing figure with alignment. Offset is zero along 
	 * X and Y axis.
	 * <p>
	 * @param figure The figure source. Cannot be null.
	 * @param alignment The alignment value of the figure. 
	 */
	public FigureAlignmentLocator(IFigure figure, int alignment) {
		this(figure, alignment, 0, 0);
	}
	
	/**
	 * Constructs a new locator with a reference figure.
	 * <p>
	 * @param figure The figure source. Cannot be null.
	 * @param alignment The alignment value of the figure. 
	 * @param offsetX Offset along the X-axis.
	 * @param offsetY Offset along the Y-axis.
	 */
	public FigureAlignmentLocator(IFigure figure, int alignment, int offsetX, int offsetY) {
		this.figure = figure;
		this.alignment = alignment;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	
	protected org.eclipse.draw2d.geometry.Rectangle getNewBounds(
			Dimension preferredSize, Point reference) {
			// This copy only supplies the fallback size; r is replaced below.
			org.eclipse.draw2d.geometry.Rectangle r = figure.getBounds().getCopy();
			
			// The preferredSize argument is changed in place: a -1 width or height is replaced
			// with the figure's current width or height.
			if (preferredSize.width == -1)
				preferredSize.width = r.width;
			if (preferredSize.height == -1)
				preferredSize.height = r.height;
	
			
			r = new org.eclipse.draw2d.geometry.Rectangle(reference, preferredSize);		
			// Each alignment moves the new bounds so the matching edge or corner overlaps the
			// reference point by one pixel; e.g. SOUTH_WEST with width 30 moves left by 29 and up
			// by 1, putting the top-right pixel on the point.
			switch (alignment) {
				case PositionConstants.SOUTH_WEST :
					r.translate(-preferredSize.width + 1, -1);
					break;
				case PositionConstants.SOUTH :
					r.translate(-preferredSize.width / 2, -1);
					break;
				case PositionConstants.SOUTH_EAST :
					r.translate(-1, -1);
					break;
				case PositionConstants.NORTH_WEST :
					r.translate(-preferredSize.width + 1, -preferredSize.height + 1);
					break;
				case PositionConstants.NORTH :
					r.translate(-preferredSize.width / 2, -preferredSize.height + 1);
					break;
				case PositionConstants.NORTH_EAST :
					r.translate(-1, -preferredSize.height + 1);
					break;
				case PositionConstants.WEST :
					r.translate(-preferredSize.width + 1, -preferredSize.height / 2);
					break;
				case PositionConstants.EAST :
					r.translate(-1, -preferredSize.height / 2);
					break;
				// CENTER and unknown alignments leave the top-left corner on the reference point.
				case PositionConstants.CENTER :
				default:
					break;
			}
			// The fixed offsets are applied after alignment and are not scaled or clamped.
			r.translate(offsetX, offsetY);
			return r;
	}

	/**
	 * Picks the edge midpoint or corner of the reference bounds that matches the alignment, then
	 * converts it to absolute coordinates through the reference figure.
	 */
	protected Point getReferencePoint() {
		org.eclipse.draw2d.geometry.Point ref = null;
		org.eclipse.draw2d.geometry.Rectangle r = getReferenceBounds();
		switch (alignment) {
			case PositionConstants.SOUTH_WEST :
				ref = r.getBottomLeft();
				break;
			case PositionConstants.SOUTH :
				ref = r.getBottom();
				break;
			case PositionConstants.SOUTH_EAST :
				ref = r.getBottomRight();
				break;
			case PositionConstants.NORTH_WEST :
				ref = r.getLocation();
				break;
			case PositionConstants.NORTH :
				ref = r.getTop();
				break;
			case PositionConstants.NORTH_EAST :
				ref = r.getTopRight();
				break;
			case PositionConstants.WEST :
				ref =  r.getLeft();
				break;
			case PositionConstants.EAST :
				ref = r.getRight();
				break;
			case PositionConstants.CENTER :
			default:
				ref = r.getCenter();
				break;
		}
		getFigure().translateToAbsolute(ref);
		return ref;
	}
	
	/**
	 * Gets the bounds of the reference figure, taking
	 * into account its {@link OverlayProvider}. 
	 * @return A copy of the reference bounds.
	 */
	protected Rectangle getReferenceBounds() {
		Rectangle r = null;
		// A OverlayProvider is measured by its bounds figure rather than by its own bounds.
		if (figure instanceof OverlayProvider) {
			r = ((OverlayProvider) figure).getContentFigure().getBounds().getCopy();
		} else
			r = figure.getBounds().getCopy();
		return r;
	}

	protected int getOffsetX() {
		return offsetX;
	}
	
	
	protected int getOffsetY() {
		return offsetY;
	}


	protected int getAlignment() {
		return alignment;
	}


	protected IFigure getFigure() {
		return figure;
	}

}
