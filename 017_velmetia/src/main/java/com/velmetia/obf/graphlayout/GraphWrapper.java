package com.velmetia.obf.graphlayout;

import com.velmetia.labels.Bond;
import com.velmetia.labels.EdgeBindingImpl;
import com.velmetia.labels.EdgeRoute;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.MappedGraph;
import com.velmetia.labels.NodeBoxFactory;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

/**
 * A copy of a layout graph as it is now: its nodes and edges in the same order, with copies of
 * their boxes, paths and edge labels. Later changes of the source graph don't reach the copy.
 */
public class GraphWrapper extends MappedGraph {

	public GraphWrapper(GraphLayoutBase source) {
		super(source);
		Node[] sourceNodes = source.getNodeArray();
		Node[] nodes = getNodeArray();
		for (int i = 0; i < nodes.length; i++) {
			setNodeBox(nodes[i], new NodeBoxFactory(source.getNodeBox(sourceNodes[i])));
		}
		Edge[] sourceEdges = source.getEdgeArray();
		Edge[] edges = getEdgeArray();
		for (int i = 0; i < edges.length; i++) {
			setEdgeLayout(edges[i], new EdgeRoute(source.getEdgePath(sourceEdges[i])));
			Bond[] labels = source.getEdgePorts(sourceEdges[i]);
			Bond[] copies = new Bond[labels.length];
			for (int j = 0; j < labels.length; j++) {
				copies[j] = copyLabel(labels[j]);
			}
			setEdgePorts(edges[i], copies);
		}
	}

	private static Bond copyLabel(Bond label) {
		EdgeBindingImpl copy = new EdgeBindingImpl();
		copy.setRoute(label.getRoute() != null ? new LabelBox(label.getRoute()) : null);
		copy.setValue(label.getValue());
		copy.setOwner(label.getOwner());
		copy.setPreferredPlacement(label.getPreferredPlacement());
		return copy;
	}
}
