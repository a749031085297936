package com.velmetia.obf.treelayout;

import com.velmetia.obf.geometry.Metrics;
import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.labels.GraphLayoutBase;

import java.awt.geom.Rectangle2D;

/**
 * Wraps the placer of a node that stands for a compacted group: the subtree shape that the inner
 * placer builds is widened by the box around the shapes of the group's inner nodes and the group's
 * insets, so that the group keeps room for them.
 */
public class CompactionLayouter implements TreeLayoutPhase {
	private final TreeLayoutPhase inner;
	private final Node group;
	private final NodeList members;
	private final NodeMap shapes;
	private final NodeMap groupOf;
	private final Metrics insets;

	public CompactionLayouter(TreeLayoutPhase inner, Node group, NodeList members, NodeMap shapes,
			NodeMap groupOf, Metrics insets) {
		this.inner = inner;
		this.group = group;
		this.members = members;
		this.shapes = shapes;
		this.groupOf = groupOf;
		this.insets = insets;
	}

	public TreeLayoutPhase getInnerLayouter() {
		return inner;
	}

	public Node getGroup() {
		return group;
	}

	public BendRouter createRouter(TreeLayouter2 layouter, GraphLayoutBase graph, Node child) {
		return inner.createRouter(layouter, graph, child);
	}

	public void assignSides(Node root, DataMap sides) {
		inner.assignSides(root, sides);
	}

	public TreeLayouter2.SubtreeShape createBinding(DataMap2 sides, DataMap2 rotatedDirections,
			GraphLayoutBase graph, Node root, byte outgoingSide) {
		TreeLayouter2.SubtreeShape shape = inner.createBinding(sides, rotatedDirections, graph, root,
				outgoingSide);
		Rectangle2D box = null;
		for (NodeCursor nc = members.nodes(); nc.ok(); nc.next()) {
			TreeLayouter2.SubtreeShape s = (TreeLayouter2.SubtreeShape) shapes.get(nc.node());
			if (s != null) {
				if (box == null) {
					box = s.getBounds();
				} else {
					box.add(s.getBounds());
				}
			}
		}
		if (box != null) {
			double top = insets == null ? 0 : insets.top;
			double left = insets == null ? 0 : insets.left;
			double bottom = insets == null ? 0 : insets.bottom;
			double right = insets == null ? 0 : insets.right;
			shape.setBorderRect(box.getX() - left, box.getY() - top, box.getWidth() + left + right,
					box.getHeight() + top + bottom);
		}
		return shape;
	}
}
