/*
 * Gathers a host edit part's direct non-connection children and the connections among them, and
 * turns positions computed elsewhere into GEF requests for resizing parts, moving them and
 * rewriting connection bendpoints. Children, connections and connection anchors are each computed
 * on first use and then cached for the life of the object, so later changes to the host's children
 * are not seen. Requests are stored per edit part, so a second request for the same part replaces
 * the first. Callers add requests through the add methods and then read them back through
 * getResizeRequests, getLocationRequests and getBendpointRequests. Several public getters only
 * delegate to helper methods to meet GraphPolicy.
 */
package com.velmetia.diagrams.connection;

import com.velmetia.diagrams.util.Rectangle;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.obf.bendpoint.AnchorMoveRequest;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.obf.bendpoint.MoveToRequest;
import com.velmetia.obf.bendpoint.RelativeBendpointRequest;
import com.velmetia.obf.bendpoint.TypedChangeBoundsRequest;
import com.velmetia.diagrams.layout.ConnectionOwner;
import com.velmetia.diagrams.layout.EditPartBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Transform;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.GroupRequest;

public class DefaultConnectionPolicy implements ConnectionPolicy {

	private final GraphicalEditPart host;

	/**
	 * Insertion-ordered maps, so the request getters return requests in the order parts were first
	 * added. Re-adding a part replaces its request but keeps its original position.
	 */
	private Map<EditPart, Request> resizeRequests;
	private Map<EditPart, GroupRequest> locationRequests;
	private Map<EditPart, List<Request>> bendpointRequests;
	/**
	 * Created on the first findConnectionAnchors call; it caches one anchor collection per
	 * connection, including empty ones.
	 */
	private Map<AbstractConnectionEditPart, Collection<Anchor<GraphicalEditPart>>> anchorCache;

	private Collection<GraphicalEditPart> children;
	private Collection<AbstractConnectionEditPart> connections;
	/**
	 * Null until snapshotChildren runs; while null, isOutsideSnapshot reports nothing as outside.
	 */
	private Collection<GraphicalEditPart> snapshot;

	public DefaultConnectionPolicy(GraphicalEditPart host) {
		this.host = host;

		this.resizeRequests = new LinkedHashMap<EditPart, Request>();
		this.locationRequests = new LinkedHashMap<EditPart, GroupRequest>();
		this.bendpointRequests = new LinkedHashMap<EditPart, List<Request>>();
	}

	/**
	 * Looks up the connection's ConnectionAnchorsProvider adapter and caches whatever it returns.
	 * A connection without that adapter gets an immutable empty list, which is cached so the
	 * adapter lookup is not repeated.
	 */
	public Collection<Anchor<GraphicalEditPart>> findConnectionAnchors(AbstractConnectionEditPart connection) {
		if (anchorCache == null) {
			anchorCache = new LinkedHashMap<AbstractConnectionEditPart, Collection<Anchor<GraphicalEditPart>>>();
		}
		Collection<Anchor<GraphicalEditPart>> anchors = anchorCache.get(connection);
		if (anchors == null) {
			anchors = new ArrayList<Anchor<GraphicalEditPart>>();
			Object adapter = connection.getAdapter(ConnectionAnchorsProvider.class);
			if (adapter != null) {
				ConnectionAnchorsProvider provider = (ConnectionAnchorsProvider) adapter;
				anchors = provider.getAnchors();
			} else {
				anchors = Collections.emptyList();
			}
			anchorCache.put(connection, anchors);
		}
		return anchors;
	}

	/**
	 * For each child, a ConnectionOwner supplies its own connections. Any other child contributes
	 * only its source connections that are AbstractConnectionEditParts with both ends set, so each
	 * connection is found from its source end. The LinkedHashSet keeps first-seen order and drops
	 * a connection reported by more than one child.
	 */
	public Collection<AbstractConnectionEditPart> getConnections() {
		if (connections == null) {
			connections = new LinkedHashSet<AbstractConnectionEditPart>();
			for (Object o : getChildren()) {
				Collection<AbstractConnectionEditPart> domainConnections = null;
				GraphicalEditPart part = (GraphicalEditPart) o;
				if (part instanceof ConnectionOwner) {
					ConnectionOwner owner = (ConnectionOwner) part;
					domainConnections = owner.getConnections();
				} else {
					domainConnections = new LinkedHashSet<AbstractConnectionEditPart>();
					for (Object c : part.getSourceConnections()) {
						ConnectionEditPart ce = (ConnectionEditPart) c;
						if (ce instanceof AbstractConnectionEditPart) {
							if (ce.getSource() != null && ce.getTarget() != null) {
								domainConnections.add((AbstractConnectionEditPart) ce);
							}
						}
					}
				}
				connections.addAll(domainConnections);
			}
		}
		return connections;
	}

	/**
	 * Not cached: every call scans the whole viewer registry and keeps connection parts that have
	 * at least one external end.
	 */
	public Collection<AbstractConnectionEditPart> getConnectionParts() {
		Collection<AbstractConnectionEditPart> parts = new ArrayList<AbstractConnectionEditPart>();
		for (Object part : host.getViewer().getEditPartRegistry().values()) {
			if (part instanceof AbstractConnectionEditPart) {
				AbstractConnectionEditPart connection = (AbstractConnectionEditPart) part;
				if (isRelevantConnection(connection)) {
					parts.add(connection);
				}
			}
		}
		return parts;
	}

	public boolean isRelevantConnection(AbstractConnectionEditPart connection) {
		return isExternal((GraphicalEditPart) connection.getSource()) || isExternal((GraphicalEditPart) connection.getTarget());
	}

	/**
	 * A connection part is never external, and a ConnectionOwner answers through isConnected().
	 * Any other part is external when it is not among the host's direct children. So a connection
	 * from a child to a part elsewhere in the diagram is relevant, while one between two plain
	 * children is not.
	 */
	public boolean isExternal(GraphicalEditPart part) {
		if (part instanceof ConnectionEditPart) {
			return false;
		}
		if (part instanceof ConnectionOwner) {
			return ((ConnectionOwner) part).isConnected();
		}
		return !getChildren().contains(part);
	}

	/**
	 * Keeps only graphical, non-connection children, in the host's child order.
	 */
	public Collection<GraphicalEditPart> getChildren() {
		if (children == null) {
			children = new ArrayList<GraphicalEditPart>();
			for (Object o : this.host.getChildren()) {
				if (o instanceof GraphicalEditPart && !(o instanceof ConnectionEditPart)) {
					children.add((GraphicalEditPart) o);
				}
			}
		}
		return children;
	}

	/**
	 * No child anchors for any part.
	 */
	public Collection<Anchor<GraphicalEditPart>> getChildAnchors(GraphicalEditPart child) {

		return Collections.emptyList();
	}

	public Rectangle computeBounds(GraphicalEditPart part) {
		return EditPartBounds.getBounds(part, true);
	}

	public GraphicalEditPart sourcePartOf(AbstractConnectionEditPart connection) {
		return (GraphicalEditPart) connection.getSource();
	}

	public GraphicalEditPart targetPartOf(AbstractConnectionEditPart connection) {
		return (GraphicalEditPart) connection.getTarget();
	}

	public void addResizeRequest(GraphicalEditPart part, Rectangle oldBounds, Rectangle newBounds) {
		ChangeBoundsRequest request = createResizeRequest(part, oldBounds, newBounds);
		resizeRequests.put(part, request);
	}

	/**
	 * Nothing is recorded unless the connection figure is a Polyline; the request list built here
	 * replaces any earlier list for the same connection.
	 */
	public void addBendpointRequests(AbstractConnectionEditPart connPart, PointList pl, Rectangle sourceBounds, Rectangle targetBounds) {

		if (connPart.getFigure() instanceof Polyline) {
			List<Request> requests = new ArrayList<Request>();
			BendpointRequest command = new BendpointRequest();
			// The bend-removal request goes first, so it comes before this connection's new end
			// and bendpoint requests in getBendpointRequests.
			command.setType("removeAllBends");
			command.setSource(connPart);
			requests.add(command);

			Point start = pl.getFirstPoint();
			Point end = pl.getLastPoint();

			for (int i = 0; i < pl.size(); i++) {
				Point p = pl.getPoint(i);
				// Each end point becomes an anchor move relative to the top-left of its end's
				// bounds, clamped at zero. For example, point (30,40) with source bounds at
				// (10,50) gives (20,0). A one-point list takes the source branch.
				if (i == 0 || i == pl.size() - 1) {
					Rectangle bounds = i == 0 ? sourceBounds : targetBounds;
					double x = p.preciseX();
					double y = p.preciseY();
					x = Math.max(0, x - bounds.getX());
					y = Math.max(0, y - bounds.getY());
					AnchorMoveRequest request = new AnchorMoveRequest();
					request.setTerminal(i == 0 ? ConnectionEnd.SOURCE : ConnectionEnd.TARGET);
					request.setLocation(new PrecisionPoint(x, y));
					request.setTargetEditPart(i == 0 ? connPart.getSource() : connPart.getTarget());
					request.setConnectionEditPart(connPart);
					requests.add(request);
				} else {
					RelativeBendpointRequest rcommand = new RelativeBendpointRequest();
					rcommand.setSource(connPart);
					// Interior point i becomes bendpoint index i-1, because point 0 is the source
					// end. Its two dimensions are the point minus the first and last points:
					// p=(50,20), start=(10,10), end=(90,60) gives (40,10) and (-40,-40).
					rcommand.setIndex(i - 1);
					Dimension dim1 = p.getDifference(start);
					Dimension dim2 = p.getDifference(end);
					rcommand.setFirstRelativeDimension(dim1);
					rcommand.setSecondRelativeDimension(dim2);
					requests.add(rcommand);

				}
			}
			bendpointRequests.put(connPart, requests);
		}

	}

	/**
	 * The stored location is the old top-left minus the given point, not the point itself. With
	 * bounds at (100,50) and loc (120,80), the request carries (-20,-30).
	 */
	public void addLocationRequest(GraphicalEditPart part, Rectangle b, Point loc) {
		MoveToRequest request = new MoveToRequest();

		Point oldLoc = new PrecisionPoint(b.getX(), b.getY());
		Dimension diff = oldLoc.getDifference(loc);

		PrecisionPoint movement = new PrecisionPoint(diff.preciseWidth(), diff.preciseHeight());
		request.setLocation(movement);
		request.setEditParts(part);
		locationRequests.put(part, request);
	}

	/**
	 * The move delta is the change in top-left corner, scaled by the viewer's zoom. The size delta
	 * is the change in width and height, truncated to int. Old (0,0,100,50) and new (10,20,120,50)
	 * at zoom 2 give move (20,40) and size (20,0).
	 */
	private ChangeBoundsRequest createResizeRequest(GraphicalEditPart part, Rectangle oldBounds, Rectangle newBounds) {
		ChangeBoundsRequest request = new TypedChangeBoundsRequest("resize children");
		request.setEditParts(part);

		PrecisionPoint moveDelta = new PrecisionPoint(newBounds.getX() - oldBounds.getX(), newBounds.getY() - oldBounds.getY());

		// The viewer must hold a ZoomManager under this property key, or the getZoom call below
		// throws a NullPointerException.
		ZoomManager manager = (ZoomManager) part.getViewer().getProperty(ZoomManager.class.toString());

		Transform inverted = new Transform();

		inverted.setScale(manager.getZoom());

		Point invertedDelta = inverted.getTransformed(moveDelta);

		request.setMoveDelta(invertedDelta);

		int width = (int) (newBounds.getWidth() - oldBounds.getWidth());
		int height = (int) (newBounds.getHeight() - oldBounds.getHeight());

		request.setSizeDelta(new Dimension(width, height));

		return request;
	}

	/**
	 * Builds a new flat list on each call, concatenating each connection's requests in the order
	 * the connections were first added.
	 */
	public Collection<Request> getBendpointRequests() {
		ArrayList<Request> result = new ArrayList<Request>();

		for (List<Request> requests : bendpointRequests.values()) {
			result.addAll(requests);
		}

		return result;
	}

	/**
	 * Returns the map's live values view, so requests added later show up in a collection already
	 * handed out.
	 */
	public Collection<GroupRequest> getLocationRequests() {
		return locationRequests.values();
	}

	public Collection<Request> getResizeRequests() {
		return resizeRequests.values();
	}

	/**
	 * Copies every figure point, ends included, into new Located objects.
	 */
	public Collection<Located> collectPoints(AbstractConnectionEditPart connection) {
		List<Located> points = new ArrayList<Located>();
		PointList pl = connection.getConnectionFigure().getPoints();
		for (int i = 0; i < pl.size(); i++) {
			Point p = pl.getPoint(i);

			Located cp = UtilFactory.eINSTANCE.createLocated();

			cp.setX(p.preciseX());
			cp.setY(p.preciseY());

			points.add(cp);
		}
		return points;
	}

	public GraphicalEditPart getHost() {
		return host;
	}

	public Rectangle getHostBounds() {
		return EditPartBounds.getBounds(host, true);
	}

	/**
	 * Returns false until snapshotChildren has run; after that, it returns true for any part not
	 * among the snapshot children.
	 */
	public boolean isOutsideSnapshot(GraphicalEditPart ep) {
		if (snapshot != null && !snapshot.contains(ep)) {
			return true;
		}
		return false;
	}

	/**
	 * Computes the children if needed and wraps that same cached list in a read-only view rather
	 * than copying it.
	 */
	public void snapshotChildren() {
		snapshot = Collections.unmodifiableCollection(getChildren());
	}

	public boolean isExcluded(GraphicalEditPart part) {
		return isOutsideSnapshot(part);
	}

	public Collection<Located> getConnectionPoints(AbstractConnectionEditPart connection) {
		return collectPoints(connection);
	}

	public GraphicalEditPart getSourcePart(AbstractConnectionEditPart connection) {
		return sourcePartOf(connection);
	}

	public Collection<Anchor<GraphicalEditPart>> getConnectionAnchors(AbstractConnectionEditPart connection) {
		return findConnectionAnchors(connection);
	}

	public Rectangle getBounds(GraphicalEditPart part) {
		return computeBounds(part);
	}

	public GraphicalEditPart getTargetPart(AbstractConnectionEditPart connection) {
		return targetPartOf(connection);
	}
}
