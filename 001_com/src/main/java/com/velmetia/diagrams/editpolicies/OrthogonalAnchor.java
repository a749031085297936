/*
 * A connection anchor that places a connection end on its owner's outline, either on the line
 * toward the reference point (getLocation) or kept level with the source horizontally or
 * vertically (getOrthogonalLocation). The box is measured on the owner's content figure when the
 * owner is an OverlayProvider, then converted to absolute coordinates through the owner. The
 * outline comes from NamedFigure.getOutline, or else from the box's edges. An optional offset
 * moves the reference point away from the box centre.
 */
package com.velmetia.diagrams.editpolicies;

import java.util.List;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gmf.runtime.draw2d.ui.figures.OrthogonalConnectionAnchor;

import com.velmetia.obf.figures.OverlayProvider;
import com.velmetia.diagrams.geometry.Line;
import com.velmetia.obf.geometry.NamedFigure;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * Orthogonal anchor
 */
public class OrthogonalAnchor extends AbstractConnectionAnchor implements
		OrthogonalConnectionAnchor {

	/**
	 * Offset from the box's top-left corner, added as pixels; null means the reference point is
	 * the box centre.
	 */
	private PrecisionPoint offset;
	/**
	 * A clamped reference point lands this many pixels inside the edge it passed.
	 */
	private static final int EDGE_MARGIN = 5;

	public OrthogonalAnchor(IFigure owner, PrecisionPoint offsetPercent) {
		super(owner);
		offset = offsetPercent;
	}

	public OrthogonalAnchor(IFigure owner) {
		super(owner);
	}

	public Point getLocation(Point reference) {
		Rectangle r = getBox();
		getOwner().translateToAbsolute(r);
		PrecisionPoint point = getCenterPoint();
		getOwner().translateToAbsolute(point);

		// An empty box, or a reference that is exactly the centre, yields the centre itself.
		if (r.isEmpty() || reference.equals(point)) {
			return point;
		} else {
			// The segment runs from the caller's reference toward this anchor's reference point,
			// both in absolute coordinates.
			final PrecisionPoint sourcePoint = new PrecisionPoint(reference);
			final PrecisionPoint referencePoint = new PrecisionPoint(
					getReferencePoint());
			Line segment = new Line(sourcePoint, referencePoint);
			Point nearestPoint = null;
			List<Line> domain = null;
			if (getOwner() instanceof NamedFigure) {
				domain = ((NamedFigure) getOwner()).getOutline();
			} else {
				domain = DiagramUtils.rectangleEdges(r);
			}
			// Each lookup is tried in turn, and if both return null the centre is the answer.
			nearestPoint = DiagramUtils.findNearestAnchorForSegment(
					segment, domain);

			if (nearestPoint == null)
				nearestPoint = DiagramUtils.findNearestAnchor(
						new Line(sourcePoint, referencePoint),
						domain);

			if (nearestPoint == null)
				nearestPoint = point;
			return nearestPoint;
		}

	}

	@Override
	public Point getReferencePoint() {
		Point p = null;
		if (offset == null) {
			p = getCenterPoint();
		} else {
			Rectangle bounds = getBox();
			p = new Point(offset.x, offset.y);
			p.translate(bounds.getLocation());

			// Example: bounds x=10, width=100 (right 110) with offset x=150 give 160, reset to
			// 105; offset x=-3 gives 7, reset to 15.
			Point delta = new Point(EDGE_MARGIN, EDGE_MARGIN);
			if (p.x > bounds.right())
				p.x = bounds.right() - delta.x;
			if (p.x < bounds.x)
				p.x = bounds.x + delta.x;
			if (p.y > bounds.bottom())
				p.y = bounds.bottom() - delta.y;
			if (p.y < bounds.y)
				p.y = bounds.y + delta.y;
		}
		// Both branches build the point in the box's coordinates, so it is converted here.
		getOwner().translateToAbsolute(p);
		return p;

	}

	private PrecisionPoint getCenterPoint() {
		Rectangle box = getBox();
		return new PrecisionPoint(box.getCenter());
	}

	/**
	 * A copy, so callers can translate it without moving the figure's bounds.
	 */
	private Rectangle getBox() {
		return getOwnerFigure().getBounds().getCopy();
	}

	private IFigure getOwnerFigure() {
		IFigure owner = getOwner();
		if (owner instanceof OverlayProvider) {
			owner = ((OverlayProvider) owner).getContentFigure();
		}
		return owner;
	}

	public Point getOrthogonalLocation(Point reference) {
		PrecisionPoint referencePoint = new PrecisionPoint(getReferencePoint());
		PrecisionRectangle box = new PrecisionRectangle(getBox());
		getOwner().translateToAbsolute(box);
		// Widening the box by a millionth on each side lets a source lying exactly on an edge
		// count as inside the box's span.
		box.preciseX -= 0.000001;
		box.preciseY -= 0.000001;
		box.preciseWidth += 0.000002;
		box.preciseHeight += 0.000002;
		box.updateInts();
		PrecisionPoint sourcePoint = new PrecisionPoint(reference);
		int directionFlag = 0;
		// A source within the box's horizontal span makes the line vertical by moving the
		// reference to the source's x. Example: box (0,0,100,50), centre reference (50,25), source
		// (30,200) give a line along x=30.
		if ((sourcePoint.preciseX >= box.preciseX)
				&& (sourcePoint.preciseX <= (box.preciseX + box.preciseWidth))) {
			referencePoint.preciseX = sourcePoint.preciseX;
			directionFlag = PositionConstants.VERTICAL;
		} else if ((sourcePoint.preciseY >= box.preciseY)
				&& (sourcePoint.preciseY <= (box.preciseY + box.preciseHeight))) {
			referencePoint.preciseY = sourcePoint.preciseY;
			directionFlag = PositionConstants.HORIZONTAL;
		}
		referencePoint.updateInts();
		// The crossing nearest the segment's start on an edge (not on its extension) is taken. A
		// slanted segment from a reference point within the rounded box meets the side where the line
		// leaves the box first; the others run from the source, as one from a reference point on the
		// box's bottom or right edge would meet that edge at once.
		Line line = directionFlag == 0 && box.contains(referencePoint) ? new Line(referencePoint, sourcePoint)
				: new Line(sourcePoint, referencePoint);
		Point nearestPoint = null;
		List<Line> domain = null;
		if (getOwner() instanceof NamedFigure) {
			domain = ((NamedFigure) getOwner()).getOutline();
		} else {
			domain = DiagramUtils.rectangleEdges(box);
		}

		nearestPoint = DiagramUtils.findNearestAnchorForSegment(line, domain);
		// With no crossing the alignment is dropped and the plain getLocation result is used.
		if (nearestPoint == null)
			directionFlag = 0;

		if (nearestPoint == null)
			nearestPoint = getLocation(reference);

		// The crossing's free coordinate is snapped back to the source's, so the segment stays
		// exactly vertical or horizontal despite rounding; in the example the result keeps x=30.
		if (directionFlag != 0) {
			PrecisionPoint p = new PrecisionPoint(nearestPoint);
			if (directionFlag == PositionConstants.VERTICAL) {
				p.preciseX = sourcePoint.preciseX;
			} else {
				p.preciseY = sourcePoint.preciseY;
			}
			p.updateInts();
			nearestPoint = p;

		}

		return nearestPoint;

	}

}
