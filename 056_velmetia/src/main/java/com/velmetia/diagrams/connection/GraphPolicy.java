/*
 * Abstraction a layout works through over a graph of parts V and connections E. It reads children,
 * connections, anchors, bounds and routed points, then queues resize, move and bendpoint changes
 * for the parts it repositions.
 */
package com.velmetia.diagrams.connection;

import com.velmetia.diagrams.util.Rectangle;
import com.velmetia.diagrams.util.Located;

import java.util.Collection;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public interface GraphPolicy<V, E> {
	public Collection<V> getChildren();

	public Collection<E> getConnections();

	public Collection<Anchor<V>> getChildAnchors(V part);

	public Collection<Anchor<V>> getConnectionAnchors(E part);

	/**
	 * Returns GEF connection parts whatever E is bound to.
	 */
	public Collection<AbstractConnectionEditPart> getConnectionParts();

	/**
	 * Decides which connections take part in layout, from whether their ends count as external.
	 */
	public boolean isRelevantConnection(E connection);

	public boolean isExternal(V part);

	public void addResizeRequest(V part, Rectangle oldBounds, Rectangle newBounds);

	public void addLocationRequest(V part, Rectangle bounds, Point loc);

	public Collection<Located> getConnectionPoints(E connection);

	public void addBendpointRequests(E connection, PointList points, Rectangle sourceBounds, Rectangle targetBounds);

	public Rectangle getBounds(V part);

	public V getSourcePart(E connection);

	public V getTargetPart(E connection);

	public Rectangle getHostBounds();

	/**
	 * Parts reported as excluded can be skipped by a layout; the shown implementation bases this
	 * on the child snapshot.
	 */
	public boolean isExcluded(V part);

	/**
	 * Takes a snapshot of all children - parts outside this set are then
	 * treated as excluded.
	 */
	@Deprecated
	public void snapshotChildren();
}
