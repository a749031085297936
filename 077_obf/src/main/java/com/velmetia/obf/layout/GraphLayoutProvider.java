package com.velmetia.obf.layout;

import com.velmetia.diagrams.util.Bounds;
import com.velmetia.diagrams.util.Location;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.obf.adapter.LabelBounds;
import com.velmetia.obf.adapter.LayoutGraphAdapter;
import com.velmetia.obf.engine.EdgeLabelLayout;
import com.velmetia.obf.engine.LayoutGraph;
import com.velmetia.obf.engine.NodeLayout;
import com.velmetia.obf.geom.Position;
import com.velmetia.obf.geom.Size;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Read-only adapter that turns a finished LayoutGraph into diagram Bounds and Location objects.
 * The edit-part, visibility and apply members always throw UnsupportedOperationException.
 */
public class GraphLayoutProvider implements LayoutGraphAdapter<Node, Edge> {
	
	private final LayoutGraph context;
	
	public GraphLayoutProvider(LayoutGraph context) {
		this.context= context;
	}

	/**
	 * Copies the node layout into a newly created Bounds object, so edits to the result don't
	 * reach the layout graph.
	 */
	public Bounds getNodeBounds(Node node) {
		NodeLayout nb= this.context.getNodeLayout(node);
		Bounds yb= UtilFactory.eINSTANCE.createBounds();
		yb.setX(nb.getX());
		yb.setY(nb.getY());
		yb.setWidth(nb.getWidth());
		yb.setHeight(nb.getHeight());
		return yb;
	}
	
	/**
	 * Adds one entry per label layout, in the order the graph returns them. An edge with no labels
	 * gives an empty collection.
	 */
	public Collection<LabelBounds<Node>> getEdgeLabelBounds(Edge edge) {
		Collection<LabelBounds<Node>> result = new ArrayList<>();
		EdgeLabelLayout[] lbls= this.context.getEdgeLabelLayouts(edge);
		for (int i= 0; i < lbls.length; i++) {
			Position pos= computeLabelPosition(this.context, edge, lbls[i]);
			Size sz= lbls[i].getSize();
			Bounds yb= UtilFactory.eINSTANCE.createBounds();
			yb.setX(pos.x);
			yb.setY(pos.y);
			yb.setWidth(sz.width);
			yb.setHeight(sz.height);
			result.add(new LabelBounds<Node>(yb));
		}
		return result;
	}
	
	/**
	 * Adds one Location per path point, in path order.
	 */
	public Collection<Location> getBendPoints(Edge edgePartner) {
		Position[] pts= this.context.getEdgePath(edgePartner).toPointArray();
		Collection<Location> result= new ArrayList<>();
		for (int i= 0; i < pts.length; i++) {
			Location pb= UtilFactory.eINSTANCE.createLocation();
			pb.setX(pts[i].x);
			pb.setY(pts[i].y);
			result.add(pb);
		}
		return result;
	}
	
	/**
	 * Starts from the graph's bounding box and merges every edge label box into it with
	 * Rectangle.add, so the result also covers labels.
	 */
	public Bounds getGraphBounds() {
		Rectangle result= this.context.getBoundingBox();
		for (Iterator<Edge> iter= getEdges().iterator(); iter.hasNext();) {
			Edge edge= iter.next();
			for (Iterator<LabelBounds<Node>> riter= getEdgeLabelBounds(edge).iterator(); riter.hasNext();) {
				LabelBounds<Node> rc = riter.next();
				Bounds bounds = rc.getBounds();
				// The int casts cut off fractions. For example, x 10.7 and width 5.9 become x 10
				// and width 5, so the label box can come out slightly smaller than the real label.
				Rectangle lb= new Rectangle((int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight());
				result.add(lb);
			}
		}
		Bounds bounds= UtilFactory.eINSTANCE.createBounds();
		bounds.setX(result.x);
		bounds.setY(result.y);
		bounds.setWidth(result.width);
		bounds.setHeight(result.height);
		return bounds;
	}
	
	public Collection<Edge> getEdges() {
		return this.context.getEdgeList();
	}
	
	public Collection<Node> getNodes() {
		// Arrays.asList returns a fixed-size list, so callers can't add or remove nodes through
		// it.
		return (Arrays.asList(this.context.getNodeArray()));
	}
	
	/**
	 * The only state is the final graph reference, so there is nothing to clear.
	 */
	public void reset() {
		//no-op
	}
	
	/**
	 * Node labels are never reported.
	 */
	public Collection<LabelBounds<Node>> getNodeLabels(Node node) {
		return (Collections.emptyList());
	}
	
	public Node getSource(Edge edge) {
		// Expects the graph's edge ends to be Node instances; any other type causes a
		// ClassCastException.
		return ((Node) this.context.getSource(edge));
	}
	
	public Node getTarget(Edge edge) {
		return ((Node) this.context.getTarget(edge));
	}
	
	public Collection<AbstractConnectionEditPart> getConnectionEditParts() {
		throw new UnsupportedOperationException();
	}

	public boolean isEdgeVisible(Edge edge) {
		throw new UnsupportedOperationException();
	}

	public boolean isNodeFixed(Node node) {
		throw new UnsupportedOperationException();
	}

	public boolean isNodeVisible(Node node) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void applyEdgePath(Edge edgePartner, PointList pointList,
			Bounds fromBounds, Bounds toBounds) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void applyNodeMove(Node node, Bounds box, Point delta) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void applyNodeBounds(Node node, Bounds box, Bounds topLeft) {
		throw new UnsupportedOperationException();
	}

	// Resolves the label's model parameter against the edge and its end nodes
	private Position computeLabelPosition(LayoutGraph context, Edge edge, EdgeLabelLayout label) {
		// Keeps only the top-left corner of the computed placement box. getEdgeLabelBounds takes
		// the size from the label itself.
		return (label.getLabelModel().computePlacement(label.getSize(), context.getEdgeLayout(edge), context.getNodeLayout(edge.source()), context.getNodeLayout((edge).target()), label.getModelParameter()).getBox().getLocation());
	}

}
