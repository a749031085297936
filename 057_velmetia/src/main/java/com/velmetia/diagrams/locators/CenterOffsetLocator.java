package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

/**
 * A kind of locator implementation that will align its target figure using
 * a reference figure and using offset for the target figure. For example, one could
 * choose to use this locator if you needed to position some figure at the center of another.
 * 
 */
public class CenterOffsetLocator extends AbstractLocator implements MutableBounds, OffsetLocator {
	
	private Point offset;
	private final IFigure referenceFigure;
	
	public CenterOffsetLocator(IFigure reference) {
		this(reference, null);
	}
	
	public CenterOffsetLocator(IFigure reference, Point offset) {
		super();
		this.referenceFigure = reference;
		this.offset = offset;
	}
	
	
	@Override
	protected Point getReferencePoint() {
		// The center is copied before translating, so the reference figure's bounds stay
		// unchanged; a null offset leaves the plain center.
		Point p = referenceFigure.getBounds().getCenter().getCopy();
		if (offset!=null)
			p.translate(offset);
		return p;
	}

	public Point getOffset() {
		return offset;
	}

	public void setOffset(Point offset) {
		this.offset = offset;
	}

	/**
	 * Size is always reported as -1 and the size setters ignore their argument; only the offset is
	 * mutable here.
	 */
	public int getHeight() {
		return -1;
	}

	public int getWidth() {
		return -1;
	}

	public void setHeight2(int height) {		
	}

	public void setWidth2(int width) {
	}

	/**
	 * The location2 accessors read and write the offset.
	 */
	public void setLocation2(Point offset) {
		setOffset(offset);
	}

	public Point getLocation2() {
		return getOffset();
	}
	
}
