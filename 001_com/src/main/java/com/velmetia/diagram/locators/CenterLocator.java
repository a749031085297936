package com.velmetia.diagram.locators;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

/**
 * 
 * This class centers a figure about a reference point given by the reference
 * figure.  All of the methods dealing with width and height mutators/accessors
 * are null operations, i.e., only the x,y coordinates define the position of
 * the target figure so width and height are always the preferred width and
 * height of the target figure.
 *
 */
public class CenterLocator extends AbstractLocator implements PositionedSize, PointLocator {
	
	/**
	 * The reference figure providing a centering point to position target fig around.
	 */
	private final IFigure reference;
	
	/**
	 * An offset for positioning the figure relative to the reference point
	 */
	private Point offset;

	/**
	 * Create a new CenterLocator with the reference figure.
	 *
	 * @param reference The reference providing the bounds to locate against
	 */
	public CenterLocator(IFigure reference) {
		// A null offset means the figure is centered exactly on the reference figure's center.
		this(reference, null);
	}
	
	/**
	 * Create a new CenterLocator with the reference figure.
	 *
	 * @param reference The reference providing the bounds to locate against
	 * @param offset An offset to be applied <i>after</i> centering on ref point.
	 */
	public CenterLocator(IFigure reference, Point offset) {
		this.reference = reference;
		this.offset = offset;
	}

	/**
	 * Gets the center point of this Locator's reference figure bounds,
	 * translated by the offset if one is set.
	 *
	 * @return the reference point
	 */
	protected Point getReferencePoint() {
		// The center is copied so that translating by the offset leaves the reference figure's
		// bounds untouched. It is then translated to absolute coordinates, as relocate expects.
		Point center = reference.getBounds().getCenter().getCopy();
		if (offset != null) {
			center.translate(offset);
		}
		reference.translateToAbsolute(center);
		return center;
	}

	/**
	 * May return null, which means no shift is applied.
	 */
	@Override
	public Point getOffset() {
		return offset;
	}

	@Override
	public void setOffset(Point offset) {
		this.offset = offset;
	}

	/**
	 * Size accessors are no-ops returning -1; only the x,y offset affects placement.
	 */
	@Override
	public int getHeight() {
		return -1;
	}

	@Override
	public int getWidth() {
		return -1;
	}

	@Override
	public void updateHeight(int height) {
	}

	@Override
	public void updateWidth(int width) {
	}

	/**
	 * Position and offset share one field, so setting either replaces the other.
	 */
	@Override
	public void setPosition(Point p) {
		this.setOffset(p);
	}

	@Override
	public Point getPosition() {
		return this.getOffset();
	}
	
}
