/*
 * Exposes a finished layout graph through the GraphPolicy interface, so node boxes, edge paths,
 * label positions and overall bounds can be read as diagram rectangles and points. Each getter
 * queries the wrapped GraphLayoutBase at call time and builds fresh result objects through
 * UtilFactory. Only the read side is implemented: the request-building and edit-part methods throw
 * UnsupportedOperationException.
 */
package com.velmetia.obf.layout;

import com.velmetia.diagrams.connection.Anchor;
import com.velmetia.diagrams.connection.GraphPolicy;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.labels.Bond;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public class GraphLayoutProvider implements GraphPolicy<Node, Edge> {
	
	private final GraphLayoutBase context;
	
	public GraphLayoutProvider(GraphLayoutBase context) {
		this.context= context;
	}

	public com.velmetia.diagrams.util.Rectangle getBounds(Node node) {
		// The node box values are copied into a new rectangle on each call, so changing the result
		// does not touch the layout.
		NodeBox nb= this.context.getNodeLayout(node);
		com.velmetia.diagrams.util.Rectangle yb= UtilFactory.eINSTANCE.createRectangle();
		yb.setX(nb.getX());
		yb.setY(nb.getY());
		yb.setWidth(nb.getWidth());
		yb.setHeight(nb.getHeight());
		return yb;
	}
	
	/**
	 * Produces one anchor for each entry from getEdgePorts. The anchor's position is the origin of
	 * the placement computed by the label's model, and its size is the label's own size.
	 */
	public Collection<Anchor<Node>> getConnectionAnchors(Edge edge) {
		Collection<Anchor<Node>> result = new ArrayList<>();
		Bond[] lbls= this.context.getEdgePorts(edge);
		for (int i= 0; i < lbls.length; i++) {
			Point pos= computeLabelPosition(this.context, edge, lbls[i]);
			Size2 sz= lbls[i].getSize();
			com.velmetia.diagrams.util.Rectangle yb= UtilFactory.eINSTANCE.createRectangle();
			yb.setX(pos.x);
			yb.setY(pos.y);
			yb.setWidth(sz.width);
			yb.setHeight(sz.height);
			result.add(new Anchor<Node>(yb));
		}
		return result;
	}
	
	public Collection<Located> getConnectionPoints(Edge edgePartner) {
		Point[] pts= this.context.getPath(edgePartner).getPoints();
		Collection<Located> result= new ArrayList<>();
		for (int i= 0; i < pts.length; i++) {
			Located pb= UtilFactory.eINSTANCE.createLocated();
			pb.setX(pts[i].x);
			pb.setY(pts[i].y);
			result.add(pb);
		}
		return result;
	}
	
	/**
	 * Grows the graph's bounding box to cover every edge label. java.awt.Rectangle.add forms the
	 * union, so a box (0,0,100,50) and a label at (90,40) sized 30x20 give (0,0,120,60). The casts
	 * truncate label coordinates to int.
	 */
	public com.velmetia.diagrams.util.Rectangle getHostBounds() {
		Rectangle result= this.context.getBoundingBox();
		// Reuses getConnections and getConnectionAnchors, so label rectangles here match what
		// callers of those methods see.
		for (Iterator<Edge> iter= getConnections().iterator(); iter.hasNext();) {
			Edge edge= iter.next();
			for (Iterator<Anchor<Node>> riter= getConnectionAnchors(edge).iterator(); riter.hasNext();) {
				Anchor<Node> rc = riter.next();
				com.velmetia.diagrams.util.Rectangle bounds = rc.getPoint();
				Rectangle lb= new Rectangle((int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight());
				result.add(lb);
			}
		}
		com.velmetia.diagrams.util.Rectangle bounds= UtilFactory.eINSTANCE.createRectangle();
		bounds.setX(result.x);
		bounds.setY(result.y);
		bounds.setWidth(result.width);
		bounds.setHeight(result.height);
		return bounds;
	}
	
	public Collection<Edge> getConnections() {
		return this.context.getEdgeList();
	}
	
	public Collection<Node> getChildren() {
		// Arrays.asList returns a fixed-size view of the node array, so callers cannot add or
		// remove children through it.
		return (Arrays.asList(this.context.getNodeArray()));
	}
	
	public void snapshotChildren() {
		//no-op
	}
	
	public Collection<Anchor<Node>> getChildAnchors(Node node) {
		// Nodes expose no anchors of their own; only edges carry anchors in this provider.
		return (Collections.emptyList());
	}
	
	public Node getSourcePart(Edge edge) {
		// The layout's source is cast to Node; a source of any other type would throw
		// ClassCastException.
		return ((Node) this.context.getSource(edge));
	}
	
	public Node getTargetPart(Edge edge) {
		return ((Node) this.context.getTarget(edge));
	}
	
	public Collection<AbstractConnectionEditPart> getConnectionParts() {
		throw new UnsupportedOperationException();
	}

	public boolean isRelevantConnection(Edge edge) {
		throw new UnsupportedOperationException();
	}

	public boolean isExternal(Node node) {
		throw new UnsupportedOperationException();
	}

	public boolean isExcluded(Node node) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addBendpointRequests(Edge edgePartner, PointList pointList,
			com.velmetia.diagrams.util.Rectangle fromBounds, com.velmetia.diagrams.util.Rectangle toBounds) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addLocationRequest(Node node, com.velmetia.diagrams.util.Rectangle box, org.eclipse.draw2d.geometry.Point delta) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addResizeRequest(Node node, com.velmetia.diagrams.util.Rectangle box, com.velmetia.diagrams.util.Rectangle topLeft) {
		throw new UnsupportedOperationException();
	}

	// Resolves the label's model parameter against the edge and its end nodes
	private Point computeLabelPosition(GraphLayoutBase context, Edge edge, Bond label) {
		// Only the origin of the computed bounds is kept; the anchor's width and height come from
		// the label size instead.
		return (label.getEdgeLabelModel().getLabelPlacement(label.getSize(), context.getEdgeLayout(edge), context.getNodeLayout(edge.source()), context.getNodeLayout((edge).target()), label.getUserObject()).getBounds().getOrigin());
	}

}
