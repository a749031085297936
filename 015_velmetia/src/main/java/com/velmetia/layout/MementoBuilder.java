package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the order of the nodes in their layers, group by group, as the sequencer gives it: the
 * memento maps each node's id to its place in its layer.
 */
class MementoBuilder {
	private final RouteCalculator sequencer;
	private final Map memento = new HashMap();
	private Object currentKey;

	MementoBuilder(RouteCalculator sequencer) {
		this.sequencer = sequencer;
	}

	/**
	 * The group whose contents the next records belong to (null for the top level).
	 */
	void setCurrentKey(Object key) {
		this.currentKey = key;
	}

	/**
	 * Sequences the layered graph of the given group and records the places of its nodes; the
	 * dummy nodes of the top and bottom layer and the port and group data are part of the graph
	 * the sequencer sees.
	 */
	void record(Object key, GraphLayoutBase graph, NodeMap layerMap, int layerCount, NodeList topNodes,
			NodeList bottomNodes, DataProvider nodeIds, DataProvider edgeIds, DataProvider sourcePorts,
			DataProvider targetPorts, DataProvider sourceGroups, DataProvider targetGroups) {
		setCurrentKey(key);
		NodeList[] layers = sequencer.calculateRoutes(graph, layerMap, layerCount);
		for (int i = 0; i < layers.length; i++) {
			int place = 0;
			for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
				memento.put(nodeIds.get(nc.node()), Integer.valueOf(place++));
			}
		}
	}

	/**
	 * The places recorded so far, by node id.
	 */
	Map getMemento() {
		return memento;
	}
}
