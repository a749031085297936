package com.velmetia.obf.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

import com.velmetia.diagrams.locators.AngleCalculator;
import com.velmetia.logging.UmlLabLogger;

/**
 * The base figure painting an antialiased decoration clipped to its preferred size.
 */
public abstract class AbstractPaintFigure extends Figure {

	private final AngleCalculator geometryProvider;

	/**
	 * The constructor.
	 * @param value the angle calculator.
	 */
	public AbstractPaintFigure(AngleCalculator value) {
		this.geometryProvider = value;
	}

	/**
	 * Get the ratio shown by the figure.
	 * @return the ratio.
	 */
	public abstract double getRatio();

	@Override
	protected void paintFigure(Graphics graphics) {
		try {
			// State is pushed so that the antialias and clip changes do not carry over to later
			// painting.
			graphics.pushState();
			graphics.setAntialias(SWT.ON);
			super.paintFigure(graphics);
			// The decoration is clipped to the preferred size from the bounds' origin, with -1
			// meaning no hint. For example, bounds at (10, 10) with a preferred size of 40x20 clip
			// to (10, 10, 40, 20) even if the bounds are larger.
			graphics.setClip(new Rectangle(getBounds().getLocation(), getPreferredSize(SWT.DEFAULT, SWT.DEFAULT)));
			paintDecoration(graphics);
			graphics.popState();
		} catch (Exception e) {
			// Any exception is logged and not rethrown, so painting continues with other figures.
			UmlLabLogger.getInstance().logUnexpected(e);
		}
	}

	/**
	 * Paint the decoration on the figure.
	 * @param graphics the context to paint on.
	 */
	protected abstract void paintDecoration(Graphics graphics);

	/**
	 * Get geometry provider.
	 * @return the geometry provider for this figure.
	 */
	protected AngleCalculator getGeometryProvider() {
		return geometryProvider;
	}
}
