/*
 * Wraps another Layout. computeShape lets the delegate build a node's shape, then resets that
 * shape to the union of the boxes of every listed node except the owning node, padded by margins.
 * It writes the resulting size and location onto the owning node. The other Layout calls pass
 * straight to the delegate. The anchors map records the last node laid out for the owning node.
 * Listed nodes that have no graph are positioned through their entry in that map.
 */
package com.velmetia.layout;

import com.velmetia.labeling.BoundingBox;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.Margins;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Event;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.layout.Path.Shape;

class ChildBoundsLayout implements Layout {
	private Layout delegate;
	private NodeList nodes;
	private DoubleMap shapes;
	private Node node;
	private Layout root;

	public ChildBoundsLayout(
		Layout delegate,
		Node node,
		NodeList nodes,
		DoubleMap shapes,
		DoubleMap anchors,
		Margins margins)
	{
		this.delegate= delegate;
		this.node= node;
		this.shapes= shapes;
		this.nodes= nodes;
		this.anchors= anchors;
		// A chain of wrappers resolves to the innermost non-wrapper layout, because the inner
		// wrapper's getRoot has already done so.
		if( delegate instanceof ChildBoundsLayout) {
			root= ((ChildBoundsLayout)delegate).getRoot();
		} else {
			root= delegate;
		}
		// A null margins argument becomes zero padding, so childBounds can always read the four
		// fields.
		if( margins == null) {
			this.margins= new Margins(0, 0, 0, 0);
		} else {
			this.margins= margins;
		}
	}

	public Layout getRoot() {
		return root;
	}

	@Override
	public void handleEvent(Node node, Event event) {
		delegate.handleEvent(node, event);
	}

	@Override
	public Shape computeShape(
		final AttributeMap parentAttributes,
		final AttributeMap attributes,
		final GraphLayoutBase graph,
		final Node node,
		final byte shapeComponent)
	{
		final Shape shape= delegate.computeShape(parentAttributes, attributes, graph, node, shapeComponent);
		// Bounds are measured using the pivot of the shape the delegate produced, then applied to
		// that shape. The node's location is the bounds corner minus the pivot: bounds x 40 with
		// pivot x 15 gives x 25.
		final Rectangle2 bounds=  childBounds(graph, node, shape);
		shape.setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
		anchors.set(this.node, node);
		graph.setSize(this.node, bounds.width, bounds.height);
		graph.setLocation(this.node, bounds.x - shape.getPivotX(), bounds.y - shape.getPivotY());
		return shape;
	}

	/**
	 * Union of the bounds of all other nodes relative to the base node, expanded by the margins.
	 */
	private Rectangle2 childBounds(
		final GraphLayoutBase graph,
		final Node base,
		final Shape shape)
	{
		Rectangle2 result= null;
		for( final NodeCursor nc= nodes.cursor(); nc.valid(); nc.next()) {
			final Node node= nc.current();
			if( node == this.node) {
				continue;
			}
			final Point p;
			// A node without a graph is placed at its anchor's relative position plus its own
			// stored offset. Other nodes are positioned directly.
			if( node.getGraph() == null) {
				p= Point.add(
						positionRelativeTo((Node)anchors.get(node), base, graph, shape),
						graph.getOffset(node));
			} else {
				p= positionRelativeTo(node, base, graph, shape);
			}
			result= unionRect(result, new Rectangle2(p, graph.getSize(node)));
		}
		// Left and top margins move the corner outward and also add to the size. x 10 and width 50
		// with left 5 and right 3 give x 5 and width 58.
		result= new Rectangle2(
			result.getX() - margins.left,
			result.getY() - margins.top,
			result.getWidth() + margins.left + margins.right,
			result.getHeight() + margins.top + margins.bottom);
		return result;
	}

	private Point positionRelativeTo(
		Node source,
		Node target,
		GraphLayoutBase graph,
		Shape origin)
	{
		// The base node itself sits at the shape's pivot.
		if( source == target) {
			return new Point(origin.getPivotX(), origin.getPivotY());
		}
		double dx= 0.0;
		double dy= 0.0;
		// Climbs from the target of the source's parent edge up to the target node and adds up
		// each intermediate shape's offset. The step just below the target adds its pivot minus
		// its offset instead. The total shifts the source's bounding-box corner into the target's
		// frame.
		for( Node current= source.getParentEdge().getTarget(); current != target;) {
			Node next= current.getParentEdge().getTarget();
			Shape currentShape= shapeOf(current);
			if( next == target) {
				dx += currentShape.getPivotX() - currentShape.offsetX;
				dy += currentShape.getPivotY() - currentShape.offsetY;
			} else {
				dx += currentShape.offsetX;
				dy += currentShape.offsetY;
			}
			current= next;
		}
		BoundingBox bb= graph.getBoundingBox(source);
		return new Point(bb.getX() + dx, bb.getY() + dy);
	}

	private Shape shapeOf(final Node node) {
		return (Shape)shapes.get(node);
	}

	private Rectangle2 unionRect(
		final Rectangle2 a,
		final Rectangle2 b)
	{
		// A null argument returns the other one unchanged, which lets childBounds start its union
		// from null.
		if( a == null) {
			return b;
		} else if( b == null) {
			return a;
		}
		final double minX= Math.min(a.getX(), b.getX());
		final double maxX= Math.max(a.getX() + a.getWidth(),
			b.getX() + b.getWidth());
		final double minY= Math.min(a.getY(), b.getY());
		final double maxY= Math.max(a.getY() + a.getHeight(),
			b.getY() + b.getHeight());
		return new Rectangle2(minX, minY, maxX - minX, maxY - minY);
	}

	@Override
	public Handle createHandle(
		Path path,
		GraphLayoutBase graph,
		Node node)
	{
		return delegate.createHandle(path, graph, node);
	}
	private DoubleMap anchors;
	private Margins margins;
}
