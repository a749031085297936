package com.velmetia.diagrams.editparts;

import com.velmetia.obf.figures.PaintedFigure;
import com.velmetia.diagram.locators.AngleCalculator;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Transform;

/**
 * Arrow head decoration drawn on connections. It is rotated to match the middle segment of the
 * connection whenever it is painted or measured.
 * 
 */
public class ArrowHeadDecoration extends PaintedFigure {

	/** Arrow shape */
	static PointList ARROW_SHAPE;

	static {
		// create shape
		ARROW_SHAPE = new PointList();
		// Scaled by 5, the points become (0,0), (5,5) and (0,10): a triangle with its tip at (5,5)
		// before rotation.
		ARROW_SHAPE.addPoint(0, 0);
		ARROW_SHAPE.addPoint(1, 1);
		ARROW_SHAPE.addPoint(0, 2);
	}

	/** Transformation for rotation of arrow */
	private Transform transform = new Transform();

	/** Referenced connection figure of the decoration */
	private final Connection connection;

	/** Create a new arrow head figure referencing a given connection as decoration. */
	public ArrowHeadDecoration(AngleCalculator styleSource, Connection connection) {
		super(styleSource);
		this.connection = connection;

		// set a good scale equally in X/Y
		setScale(5, 5);
	}

	/** Set the scale to magnify the arrow. */
	private void setScale(double xScale, double yScale) {
		transform.setScale(xScale, yScale);
	}

	@Override
	protected void paintContent(Graphics graphics) {
		graphics.setBackgroundColor(ColorConstants.black);
		PointList arrow = buildArrowPolygon();
		graphics.fillPolygon(arrow);
	}

	@Override
	public Dimension getPreferredSize(int hint, int hint2) {
		// The size comes from the rotated polygon, so it changes with the angle of the
		// connection's middle segment.
		Dimension preferedShapeSize = buildArrowPolygon().getBounds().getSize();
		if (getBorder() != null) {
			Insets insets = getBorder().getInsets(this);
			preferedShapeSize.expand(insets.getWidth(), insets.getHeight());
		}
		return preferedShapeSize;
	}

	private PointList buildArrowPolygon() {
		// The rotation is recomputed on every paint and size request from the connection's current
		// points.
		transform.setRotation(getAspectRatio());
		PointList rotatedArrow = new PointList();
		for (int i = 0; i < ARROW_SHAPE.size(); i++) {
			Point transformedPoint = transform.getTransformed(ARROW_SHAPE.getPoint(i));
			rotatedArrow.addPoint(transformedPoint);
		}

		// keep position by normalizing arrow to setLocation
		Point bounds = rotatedArrow.getBounds().getLocation();
		// Shifts the rotated polygon's top-left corner to the origin and then to the figure's
		// location, so rotation never moves the figure.
		rotatedArrow.translate(-bounds.x, -bounds.y);
		Point locationPoint = getBounds().getLocation();
		// translate to current location
		rotatedArrow.translate(locationPoint);

		return rotatedArrow;
	}

	@Override
	public double getAspectRatio() {
		PointList points = connection.getPoints();
		final int index;
		// use the segment starting at the last point before the middle
		if (points.size() % 2 == 0) {
			index = points.size() / 2 - 1;
		}
		else {
			index = points.size() / 2;
		}
		Point start = points.getPoint(index);
		Point end = points.getPoint(index + 1);
		return getStyleSource().calculateAngle(start, end);
	}
}
