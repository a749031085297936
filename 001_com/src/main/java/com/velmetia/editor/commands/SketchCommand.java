/*
 * Adds one stroke to an ink group. The group's style keeps a location, which is the minimum
 * corner, and a size, and each point is stored relative to that location. When a new stroke
 * reaches left of or above the location, existing points are shifted and the location moves, so
 * the new stroke's offsets are never negative. The size then becomes the largest stored offset.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagrams.ink.InkFactory;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.editor.DiagramEditor;

import java.util.List;

import org.eclipse.draw2d.geometry.PrecisionPoint;

public class SketchCommand extends ElementCommand<InkPart> {
	private final InkGroup inkNode;
	private final List<PrecisionPoint> points;

	public SketchCommand(DiagramEditor editor, InkGroup inkNode, List<PrecisionPoint> points) {
		super("Sketch", editor);
		this.inkNode = inkNode;
		this.points = points;
	}

	@Override
	public void doExecute() {
		final InkPart ink = InkFactory.eINSTANCE.createPart();

		// These hold the minimum x and y over the new points; with an empty list both stay at
		// positive infinity.
		double newX = Double.POSITIVE_INFINITY;
		double newY = Double.POSITIVE_INFINITY;
		for (PrecisionPoint point : points) {
			if (point.preciseX < newX) {
				newX = point.preciseX;
			}
			if (point.preciseY < newY) {
				newY = point.preciseY;
			}
		}

		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;

		// The style's arrow style serves as the group's location. A group without one takes the
		// new stroke's minimum corner and a line width of 4.
		Located location = inkNode.getStyle().getArrowStyle();
		if (location == null) {
			location = UtilFactory.eINSTANCE.createLocated();
			location.setX(newX);
			location.setY(newY);
			inkNode.getStyle().setArrowStyle(location);
			inkNode.getStyle().setLineWidth(4d);
		}
		else {
			// Adjustments are zero or negative. For example, location (10, 20) and new minimum (4,
			// 25) give adjustX -6 and adjustY 0.
			double adjustX = Math.min(0, newX - location.getX());
			double adjustY = Math.min(0, newY - location.getY());

			for (InkPart p : inkNode.getParts()) {
				for (Located loc : p.getPoints()) {
					if (adjustX < 0 || adjustY < 0) {
						// Subtracting a negative adjustment moves points right or down; in the
						// example every stored x grows by 6 while y stays the same.
						loc.setX(loc.getX() - adjustX);
						loc.setY(loc.getY() - adjustY);
					}
					// Existing points always feed the size, together with the new stroke's points.
					maxX = Math.max(maxX, loc.getX());
					maxY = Math.max(maxY, loc.getY());
				}
			}
			if (adjustX < 0 || adjustY < 0) {
				// The location moves the opposite way, to (4, 20) in the example, so existing
				// points keep their absolute positions.
				location.setX(location.getX() + adjustX);
				location.setY(location.getY() + adjustY);
			}
		}

		for (PrecisionPoint point : points) {
			Located location2 = UtilFactory.eINSTANCE.createLocated();
			// New points become offsets from the possibly moved location; in the example a new
			// point at (4, 30) is stored as (0, 10).
			location2.setX(point.preciseX - location.getX());
			location2.setY(point.preciseY - location.getY());
			maxX = Math.max(maxX, location2.getX());
			maxY = Math.max(maxY, location2.getY());
			ink.getPoints().add(location2);
		}

		Sized size = UtilFactory.eINSTANCE.createSized();
		// The size is the largest offset, because offsets are measured from the location. On a
		// first stroke the maxima start at negative infinity, so only the new points count.
		size.setWidth(maxX);
		size.setHeight(maxY);
		inkNode.getStyle().setArrowPattern(size);

		// The stroke joins the group last, after the size already counts its points.
		inkNode.getParts().add(ink);
	}
}
