package com.velmetia.obf.routing;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.RoutingListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gmf.runtime.draw2d.ui.figures.OrthogonalConnectionAnchor;

/**
 * Shared by all diagram connections. After the router has placed a connection's points, each end
 * whose anchor is orthogonal is moved to the anchor's orthogonal location for its neighbouring
 * point, so the first and last segments meet their nodes straight.
 */
public final class ConnectionRoutingListener extends RoutingListener.Stub {

	private static final ConnectionRoutingListener INSTANCE = new ConnectionRoutingListener();

	private ConnectionRoutingListener() {
	}

	public static ConnectionRoutingListener getInstance() {
		return INSTANCE;
	}

	@Override
	public void postRoute(Connection connection) {
		PointList points = connection.getPoints();
		// A straight two-point line keeps the router's ends.
		if (points.size() < 3) {
			return;
		}
		boolean changed = adjustEnd(connection, points, connection.getSourceAnchor(), 0, 1);
		changed |= adjustEnd(connection, points, connection.getTargetAnchor(), points.size() - 1,
				points.size() - 2);
		if (changed) {
			connection.setPoints(points);
		}
	}

	private boolean adjustEnd(Connection connection, PointList points, ConnectionAnchor anchor,
			int end, int neighbour) {
		if (!(anchor instanceof OrthogonalConnectionAnchor)) {
			return false;
		}
		Point reference = points.getPoint(neighbour);
		connection.translateToAbsolute(reference);
		Point location = ((OrthogonalConnectionAnchor) anchor).getOrthogonalLocation(reference);
		if (location == null) {
			return false;
		}
		location = location.getCopy();
		connection.translateToRelative(location);
		points.setPoint(location, end);
		return true;
	}
}
