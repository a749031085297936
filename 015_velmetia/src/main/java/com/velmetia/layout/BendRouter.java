package com.velmetia.layout;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Graph;

/**
 * Stands under a data key of a graph in place of the data registered there while a layouter
 * replaces edges by others: an element's value is the one stored for it in the given map, else the
 * one of the data it replaced. dispose registers the replaced data again.
 */
public class BendRouter implements DataProvider {
	private final DataMap2 store;
	private final Graph graph;
	private final Object key;
	private final DataProvider original;

	public BendRouter(DataMap2 store, Graph graph, Object key) {
		this.store = store;
		this.graph = graph;
		this.key = key;
		this.original = graph.getDataProvider(key);
		graph.addDataProvider(key, this);
	}

	public Object get(Object element) {
		Object value = store.get(element);
		return value != null || original == null ? value : original.get(element);
	}

	/**
	 * The data registered under the key before this one, or null.
	 */
	public DataProvider getOriginal() {
		return original;
	}

	public void dispose() {
		if (original != null) {
			graph.addDataProvider(key, original);
		} else {
			graph.removeDataProvider(key);
		}
	}
}
