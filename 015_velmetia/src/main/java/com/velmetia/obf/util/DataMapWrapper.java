package com.velmetia.obf.util;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.NodeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the data a graph holds under a key while an algorithm runs: it reads through to
 * that data and keeps what the algorithm writes for itself. It is registered under the key in the
 * meantime; dispose puts the original data back.
 */
public class DataMapWrapper implements NodeMap, EdgeMap {
	private final Graph graph;
	private final Object key;
	private final DataProvider original;
	private final Map written = new HashMap();

	private DataMapWrapper(Graph graph, Object key) {
		this.graph = graph;
		this.key = key;
		this.original = graph.getDataProvider(key);
		graph.addDataProvider(key, this);
	}

	public static DataMapWrapper forNodes(Graph graph, Object key) {
		return new DataMapWrapper(graph, key);
	}

	public static DataMapWrapper forEdges(Graph graph, Object key) {
		return new DataMapWrapper(graph, key);
	}

	public Object get(Object element) {
		if (written.containsKey(element)) {
			return written.get(element);
		}
		return original == null ? null : original.get(element);
	}

	public void set(Object element, Object value) {
		written.put(element, value);
	}

	public DataProvider getDataProvider() {
		return this;
	}

	public DataMap2 getDataMap() {
		return this;
	}

	/**
	 * Registers the original data under the key again (or none if there was none).
	 */
	public void dispose() {
		if (original == null) {
			graph.removeDataProvider(key);
		} else {
			graph.addDataProvider(key, original);
		}
		written.clear();
	}
}
