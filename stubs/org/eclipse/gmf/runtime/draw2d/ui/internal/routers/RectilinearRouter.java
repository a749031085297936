/*
 * Stand-in for org.eclipse.gmf.runtime.draw2d.ui.internal.routers.RectilinearRouter (GMF runtime,
 * not served): a connection router that draws connections with horizontal and vertical segments
 * only. The routing is done by Draw2D's Manhattan router.
 */
package org.eclipse.gmf.runtime.draw2d.ui.internal.routers;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ManhattanConnectionRouter;

/**
 * Routes connections with orthogonal segments.
 */
public class RectilinearRouter extends AbstractRouter {

	private final ManhattanConnectionRouter router = new ManhattanConnectionRouter();

	public void route(Connection connection) {
		router.route(connection);
	}

	@Override
	public void invalidate(Connection connection) {
		router.invalidate(connection);
	}

	@Override
	public void remove(Connection connection) {
		router.remove(connection);
	}
}
