package com.velmetia.obf.queue;

import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * A priority queue of nodes whose keys are the int values a metric gives for them. A node's key is
 * read when it is inserted or updated. It starts with the nodes of the graph that the filter
 * accepts (all nodes without a filter); keys are expected between min and max.
 */
public class NodeQueue {
	private final DataProvider metric;
	private final Map keys = new HashMap();
	private final TreeSet entries = new TreeSet((a, b) -> {
		Entry x = (Entry) a, y = (Entry) b;
		return x.key != y.key ? Integer.compare(x.key, y.key) : Long.compare(x.order, y.order);
	});
	private long count;

	private static final class Entry {
		final Node node;
		final int key;
		final long order;

		Entry(Node node, int key, long order) {
			this.node = node;
			this.key = key;
			this.order = order;
		}
	}

	public NodeQueue(Graph graph, DataProvider metric, int min, int max) {
		this(graph, metric, min, max, null);
	}

	public NodeQueue(Graph graph, DataProvider metric, int min, int max, DataProvider filter) {
		this.metric = metric;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (filter == null || filter.getBool(nc.node())) {
				insert(nc.node());
			}
		}
	}

	/**
	 * Adds the node with its current key; a node that is queued already gets its key updated.
	 */
	public void insert(Node node) {
		remove(node);
		Entry e = new Entry(node, metric.getInt(node), count++);
		keys.put(node, e);
		entries.add(e);
	}

	/**
	 * Reads the key of a queued node again. A node that is not queued stays out.
	 */
	public void update(Node node) {
		if (keys.containsKey(node)) {
			insert(node);
		}
	}

	public boolean contains(Node node) {
		return keys.containsKey(node);
	}

	public void remove(Node node) {
		Entry e = (Entry) keys.remove(node);
		if (e != null) {
			entries.remove(e);
		}
	}

	/**
	 * Takes out a node of the smallest key (the earliest inserted among equal keys).
	 */
	public Node removeMin() {
		Entry e = (Entry) entries.pollFirst();
		keys.remove(e.node);
		return e.node;
	}

	/**
	 * Takes out a node of the largest key (the latest inserted among equal keys).
	 */
	public Node removeMax() {
		Entry e = (Entry) entries.pollLast();
		keys.remove(e.node);
		return e.node;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public int size() {
		return entries.size();
	}

	public void dispose() {
		entries.clear();
		keys.clear();
	}
}
