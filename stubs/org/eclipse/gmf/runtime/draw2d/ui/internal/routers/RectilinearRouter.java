/*
 * Stand-in for org.eclipse.gmf.runtime.draw2d.ui.internal.routers.RectilinearRouter (GMF runtime,
 * not served): a connection router that draws connections with horizontal and vertical segments
 * only. It keeps each connection's routing constraint, a list of bendpoints, and draws the
 * connection through them; a connection without bendpoints is routed by Draw2D's Manhattan router.
 */
package org.eclipse.gmf.runtime.draw2d.ui.internal.routers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ManhattanConnectionRouter;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gmf.runtime.draw2d.ui.figures.OrthogonalConnectionAnchor;

/**
 * Routes connections with orthogonal segments.
 */
public class RectilinearRouter extends AbstractRouter {

	private final ManhattanConnectionRouter router = new ManhattanConnectionRouter();

	private final Map<Connection, Object> constraints = new HashMap<Connection, Object>();

	public void route(Connection connection) {
		// The constraint's first and last points are the connection's ends as its callers last saw
		// them, around its bendpoints; the ends are taken from the anchors. Bendpoints on the boxes
		// at the ends are where the connection meets them.
		PointList bends = new PointList();
		Rectangle source = box(connection, connection.getSourceAnchor());
		Rectangle target = box(connection, connection.getTargetAnchor());
		List<?> constraint = (List<?>) getConstraint(connection);
		for (int i = 1; constraint != null && i < constraint.size() - 1; i++) {
			Point p = ((Bendpoint) constraint.get(i)).getLocation();
			if (!source.contains(p) && !target.contains(p)) {
				bends.addPoint(p);
			}
		}
		if (bends.size() == 0) {
			router.route(connection);
			return;
		}
		router.remove(connection);
		PointList route = new PointList();
		leave(connection, connection.getSourceAnchor(), source, bends.getFirstPoint(), route, false);
		route.addAll(bends);
		leave(connection, connection.getTargetAnchor(), target, bends.getLastPoint(), route, true);
		// Two points on no common line get a corner between them, turning off the segment before.
		PointList points = new PointList();
		boolean horizontal = false;
		for (int i = 0; i < route.size(); i++) {
			Point p = route.getPoint(i);
			if (points.size() > 0) {
				Point last = points.getLastPoint();
				if (last.equals(p)) {
					continue;
				}
				if (last.x != p.x && last.y != p.y) {
					points.addPoint(horizontal ? new Point(last.x, p.y) : new Point(p.x, last.y));
				} else {
					horizontal = last.y == p.y;
				}
			}
			points.addPoint(p);
		}
		connection.setPoints(points);
	}

	/**
	 * Adds the point where the connection meets the anchor's box coming from the given bendpoint:
	 * straight from a bendpoint beside the box, else from the box's side facing it and round a
	 * corner level with the anchor's reference point.
	 */
	private static void leave(Connection connection, ConnectionAnchor anchor, Rectangle box, Point bend, PointList route, boolean target) {
		Point toward = bend;
		Point corner = null;
		if ((bend.x < box.x || bend.x > box.right()) && (bend.y < box.y || bend.y > box.bottom())) {
			Point reference = anchor.getReferencePoint().getCopy();
			connection.translateToRelative(reference);
			toward = corner = new Point(bend.x, reference.y);
		}
		Point location = toward.getCopy();
		connection.translateToAbsolute(location);
		location = anchor instanceof OrthogonalConnectionAnchor
				? ((OrthogonalConnectionAnchor) anchor).getOrthogonalLocation(location)
				: anchor.getLocation(location);
		location = location.getCopy();
		connection.translateToRelative(location);
		if (target && corner != null) {
			route.addPoint(corner);
		}
		route.addPoint(location);
		if (!target && corner != null) {
			route.addPoint(corner);
		}
	}

	/** The bounds of the figure that the anchor sits on, by a pixel wider, as the connection sees them. */
	private static Rectangle box(Connection connection, ConnectionAnchor anchor) {
		if (anchor == null || anchor.getOwner() == null || anchor.getOwner() instanceof Connection) {
			return new Rectangle();
		}
		Rectangle box = anchor.getOwner().getBounds().getCopy().expand(1, 1);
		anchor.getOwner().translateToAbsolute(box);
		connection.translateToRelative(box);
		return box;
	}

	@Override
	public Object getConstraint(Connection connection) {
		return constraints.get(connection);
	}

	@Override
	public void setConstraint(Connection connection, Object constraint) {
		constraints.put(connection, constraint);
	}

	@Override
	public void invalidate(Connection connection) {
		router.invalidate(connection);
	}

	@Override
	public void remove(Connection connection) {
		constraints.remove(connection);
		router.remove(connection);
	}
}
