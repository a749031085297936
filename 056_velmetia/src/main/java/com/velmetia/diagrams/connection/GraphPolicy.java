package com.velmetia.diagrams.connection;

import com.velmetia.diagrams.util.DiagramBounds;
import com.velmetia.diagrams.util.DiagramPoint;

import java.util.Collection;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * View of a diagram as parts V linked by connections E. It also collects the resize, location and
 * bendpoint requests produced for them.
 */
public interface GraphPolicy<V, E> {
	public Collection<V> getChildren();

	public Collection<E> getConnections();

	public Collection<Anchor<V>> getChildAnchors(V part);

	public Collection<Anchor<V>> getConnectionAnchors(E part);

	public Collection<AbstractConnectionEditPart> getConnectionParts();

	public boolean isRelevantConnection(E connection);

	public boolean isExternal(V part);

	public void addResizeRequest(V part, DiagramBounds oldBounds, DiagramBounds newBounds);

	public void addLocationRequest(V part, DiagramBounds bounds, Point loc);

	public Collection<DiagramPoint> getConnectionPoints(E connection);

	public void addBendpointRequests(E connection, PointList points, DiagramBounds sourceBounds, DiagramBounds targetBounds);

	public DiagramBounds getBounds(V part);

	public V getSourcePart(E connection);

	public V getTargetPart(E connection);

	public DiagramBounds getHostBounds();

	public boolean isExcluded(V part);

	/**
	 * Takes a snapshot of all children - parts outside this set are then
	 * treated as excluded.
	 */
	@Deprecated
	public void snapshotChildren();
}
