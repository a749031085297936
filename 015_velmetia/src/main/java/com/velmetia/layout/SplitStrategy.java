package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A layering of the layer assigner, then moved by its mode: 0 keeps every node as high as its
 * predecessors allow; 1 puts every node as low as its successors allow (the sinks in the last
 * layer); 2 moves only the sources down, to just above their highest successor.
 */
public class SplitStrategy extends LayerAssigner {
	private byte mode;

	public byte getMode() {
		return mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public int assignLayer(GraphLayoutBase graph, NodeMap layerMap, EdgeList reversedEdges) {
		int count = super.assignLayer(graph, layerMap, reversedEdges);
		if (mode == 0 || count == 0) {
			return count;
		}
		// the reversed edges still point down here, so the nodes go bottom layer first
		List nodes = new ArrayList();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			nodes.add(nc.node());
		}
		Collections.sort(nodes, new Comparator() {
			public int compare(Object a, Object b) {
				return layerMap.getInt((Node) b) - layerMap.getInt((Node) a);
			}
		});
		for (int i = 0; i < nodes.size(); i++) {
			Node v = (Node) nodes.get(i);
			if (v.outDegree() == 0) {
				if (mode == 1) {
					layerMap.setInt(v, count - 1);
				}
			} else if (mode == 1 || v.inDegree() == 0) {
				int layer = Integer.MAX_VALUE;
				for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
					layer = Math.min(layer, layerMap.getInt(ec.edge().target()) - 1);
				}
				layerMap.setInt(v, layer);
			}
		}
		return count;
	}
}
