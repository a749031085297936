package com.velmetia.routing;

import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.PathList;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the self-loops. They are taken out of the graph when the channel router is made; each
 * leaves its node on the north side next to the upper left corner and comes back on the west side
 * next to the same corner, around the corner at its own distance, an outer loop farther out.
 */
class SecondaryRouter {
	private GraphLayoutBase graph;
	private PathList loops = new PathList();
	private Map ports = new HashMap();
	// per loop: the along positions of its two ports and its distance, set by applyPorts
	private Map slots = new HashMap();
	private double spacing = 20.0;
	private double minGap;

	SecondaryRouter(GraphLayoutBase graph, EdgeRouter owner) {
		this.graph = graph;
		for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
			Edge edge = ec.edge();
			if (edge.source() == edge.target()) {
				loops.add(edge);
			}
		}
		for (ListCell cell = loops.head(); cell != null; cell = cell.next()) {
			Edge edge = (Edge) cell.getInfo();
			graph.removeEdge(edge);
			EdgeRouter.NodePorts nodePorts = (EdgeRouter.NodePorts) ports.get(edge.source());
			if (nodePorts == null) {
				nodePorts = new EdgeRouter.NodePorts(graph.getNodeLayout(edge.source()));
				ports.put(edge.source(), nodePorts);
			}
			nodePorts.getLeadingSide(0).edges.add(edge);
			nodePorts.getTrailingSide(3).edges.add(edge);
		}
	}

	void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	void setMinGap(double minGap) {
		this.minGap = minGap;
	}

	boolean hasPorts(Node node) {
		return ports.containsKey(node);
	}

	EdgeRouter.NodePorts getPorts(Node node) {
		return (EdgeRouter.NodePorts) ports.get(node);
	}

	/**
	 * Takes the next slots of the node's north leading and west trailing lists for its loops, the
	 * first loop innermost; the lists' distances end at the outermost loop.
	 */
	void applyPorts(Node node) {
		EdgeRouter.NodePorts nodePorts = getPorts(node);
		EdgeRouter.PortSide north = nodePorts.getLeadingSide(0);
		EdgeRouter.PortSide west = nodePorts.getTrailingSide(3);
		for (ListCell cell = north.edges.head(); cell != null; cell = cell.next()) {
			double distance = Math.max(north.nextDistance(), west.nextDistance());
			north.setDistance(distance);
			west.setDistance(distance);
			slots.put(cell.getInfo(), new double[] { north.nextPosition(), west.nextPosition(), distance });
		}
	}

	/**
	 * Puts the loops back into the graph.
	 */
	void startPass() {
		for (ListCell cell = loops.head(); cell != null; cell = cell.next()) {
			Edge edge = (Edge) cell.getInfo();
			if (!graph.contains(edge)) {
				graph.reInsertEdge(edge);
			}
		}
	}

	/**
	 * Gives up the slots taken; later routes use the loops' own spacing.
	 */
	void endPass() {
		slots.clear();
	}

	/**
	 * Routes the loops at the nodes' final places and gives up the slots.
	 */
	void finishPass() {
		route();
		slots.clear();
	}

	/**
	 * Bends each loop in the graph around its node's upper left corner: at the slots applyPorts
	 * took, else the n-th loop of a node leaves and enters n + 1 spacings from the corner and
	 * turns max(minGap, spacing) plus n spacings out.
	 */
	void route() {
		Map counts = new HashMap();
		for (ListCell cell = loops.head(); cell != null; cell = cell.next()) {
			Edge edge = (Edge) cell.getInfo();
			if (!graph.contains(edge)) {
				continue;
			}
			Node node = edge.source();
			NodeBox box = graph.getNodeLayout(node);
			double[] slot = (double[]) slots.get(edge);
			if (slot == null) {
				int n = counts.containsKey(node) ? ((Integer) counts.get(node)).intValue() : 0;
				counts.put(node, Integer.valueOf(n + 1));
				double along = Math.min((n + 1) * spacing, 0.5 * Math.min(box.getWidth(), box.getHeight()));
				slot = new double[] { along, along, Math.max(minGap, spacing) + n * spacing };
			}
			double left = box.getX();
			double top = box.getY();
			Point source = new Point(left + slot[0], top);
			Point target = new Point(left, top + slot[1]);
			graph.setSourcePointAbs(edge, source);
			graph.setTargetPointAbs(edge, target);
			EdgeLayout path = graph.getEdgeLayout(edge);
			path.clearPoints();
			path.addPoint(source.x, top - slot[2]);
			path.addPoint(left - slot[2], top - slot[2]);
			path.addPoint(left - slot[2], target.y);
		}
	}

	/**
	 * Puts the loops back; no method may be used afterwards.
	 */
	void dispose() {
		startPass();
		slots.clear();
		ports.clear();
		graph = null;
	}
}
