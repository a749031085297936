package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a layerer of the layered layout as a rank assignment: each node's rank is the index of
 * the layer the layerer puts it in.
 */
class RankAssigner {
	private final Layerer layerer;

	RankAssigner(Layerer layerer) {
		this.layerer = layerer;
	}

	/**
	 * Writes the ranks into the map and returns the largest. An edge that points to a lower rank is
	 * reversed in the graph and added to the list.
	 */
	int assignRanks(GraphLayoutBase graph, NodeMap ranks, EdgeList reversedEdges) {
		Layers layers = new Layers();
		layerer.assignLayers(graph, layers, null);
		int maxRank = 0;
		for (int i = 0; i < layers.size(); i++) {
			for (NodeCursor nc = layers.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
				ranks.setInt(nc.node(), i);
				maxRank = i;
			}
		}
		EdgeList upwards = new EdgeList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (ranks.getInt(e.source()) > ranks.getInt(e.target())) {
				upwards.add(e);
			}
		}
		for (EdgeCursor ec = upwards.edges(); ec.ok(); ec.next()) {
			graph.reverseEdge(ec.edge());
			reversedEdges.add(ec.edge());
		}
		return maxRank;
	}

	/**
	 * Layers as plain node lists.
	 */
	static final class Layers implements Accumulator {
		private final List layers = new ArrayList();

		public int size() {
			return layers.size();
		}

		public AbstractEdge getLayer(int index) {
			return (AbstractEdge) layers.get(index);
		}

		public AbstractEdge insertLayer(byte type, int index) {
			AbstractEdge layer = new AbstractEdge() {
				private NodeList nodes = new NodeList();

				public byte getType() {
					return type;
				}

				public int getIndex() {
					return layers.indexOf(this);
				}

				public void addNode(Node node) {
					nodes.add(node);
				}

				public void removeNode(Node node) {
					nodes.remove(node);
				}

				public NodeList getNodes() {
					return nodes;
				}

				public void setNodes(NodeList nodes) {
					this.nodes = nodes;
				}
			};
			layers.add(index, layer);
			return layer;
		}

		public void removeLayer(int index) {
			layers.remove(index);
		}
	}
}
