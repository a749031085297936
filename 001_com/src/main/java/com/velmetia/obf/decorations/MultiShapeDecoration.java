/*
 * Extends a polygon decoration so that extra sub-shapes are drawn with the main template. It keeps
 * its own Transform that mirrors the scale, rotation and location set on the superclass, so
 * sub-shape template points map exactly like the main polygon. Bounds cover the main points plus
 * every transformed sub-shape, and are cached in bounds until a sub-shape is added or removed.
 * Outlining strokes each sub-shape, and filling paints only those flagged as filled.
 */
package com.velmetia.obf.decorations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Transform;

/**
 * A decoration that allows more than one shape to
 * be drawn.
 * 
 * @see PolygonDecoration
 */
public class MultiShapeDecoration extends PolygonDecoration {
	private Transform transform;
	private List<FillablePointList> subShapes;
	
	public Transform getTransform() {
		if (transform == null)
			transform = new Transform();
		return transform;
	}
	
	private List<FillablePointList> getSubShapes() {
		if (subShapes == null) 
			subShapes = new ArrayList<FillablePointList>();
		return subShapes;
	}
	
	public void addSubShape(FillablePointList subShape) {
		// The old area is erased before the change, and clearing bounds forces the union to be
		// recomputed on the next request.
		erase();
		getSubShapes().add(subShape);
		bounds = null;
		repaint();
	}
	
	public void removeSubShape(PointList subShape) {
		erase();
		// Removal goes by the list's equality test, so a shape that was never added changes
		// nothing.
		getSubShapes().remove(subShape);
		bounds = null;
		repaint();
	}
	
	@Override
	public void setScale(double xScale, double yScale) {
		super.setScale(xScale, yScale);
		// The superclass is updated first, then the private transform gets the same values so
		// sub-shapes stay in step with the main polygon.
		getTransform().setScale(xScale, yScale);
	}
	
	@Override
	public void setRotation(double theta) {
		super.setRotation(theta);
		getTransform().setRotation(theta);
	}
	
	@Override
	public void setLocation(Point loc) {
		super.setLocation(loc);
		getTransform().setTranslation(loc.x, loc.y);
	}
	
	@Override
	public Rectangle getBounds() {
		if (bounds == null) {
			PointList allPoints = getPoints().getCopy();
			Iterator<FillablePointList> iterator = getSubShapes().iterator();
			while (iterator.hasNext()) {
				PointList points = iterator.next();
				allPoints.addAll(transformPoints(points));
			}
			// Bounds grow by half the line width on each side so the stroke isn't clipped. For
			// example, a width of 3 gives 1 by integer division.
			bounds = allPoints.getBounds().getExpanded(lineWidth / 2, lineWidth / 2);
		}
		return bounds;
	}

	private PointList transformPoints(PointList points) {
		PointList transformPoints = new PointList();
		// Points are transformed afresh on every paint and every bounds computation; no result is
		// kept.
		for (int i = 0; i < points.size(); i++)
			transformPoints.addPoint(getTransform().getTransformed(points.getPoint(i)));
		return transformPoints;
	}
	
	@Override
	protected void outlineShape(Graphics graphics) {
		super.outlineShape(graphics);
		// A polyline leaves the last point unjoined to the first, so the chevron stays an open
		// stroke.
		for (FillablePointList subShape : getSubShapes())
			graphics.drawPolyline(transformPoints(subShape));
	}
	
	@Override
	protected void fillShape(Graphics graphics) {
		super.fillShape(graphics);
		for (FillablePointList subShape : getSubShapes()){
			if (subShape.isFilled())
				graphics.fillPolygon(transformPoints(subShape));
		}
			
	}
}
