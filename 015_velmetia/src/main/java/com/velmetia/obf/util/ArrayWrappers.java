package com.velmetia.obf.util;

import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;

/**
 * Node and edge maps over arrays: the value of a node or edge sits at its index. The arrays must
 * be as long as the graph's node or edge count while the map is used.
 */
public class ArrayWrappers {

	private ArrayWrappers() {
	}

	static int indexOf(Object element) {
		return element instanceof Node ? ((Node) element).index() : ((Edge) element).index();
	}

	/** A map whose values are the doubles of the array. */
	public static NodeMap doubleMap(final double[] values) {
		return new ArrayMap() {
			public Object get(Object key) {
				return Double.valueOf(values[indexOf(key)]);
			}

			public double getDouble(Object key) {
				return values[indexOf(key)];
			}

			public int getInt(Object key) {
				return (int) values[indexOf(key)];
			}

			public void set(Object key, Object value) {
				values[indexOf(key)] = ((Number) value).doubleValue();
			}

			public void setDouble(Object key, double value) {
				values[indexOf(key)] = value;
			}
		};
	}

	/** A map whose values are the ints of the array. */
	public static NodeMap intMap(final int[] values) {
		return new ArrayMap() {
			public Object get(Object key) {
				return Integer.valueOf(values[indexOf(key)]);
			}

			public int getInt(Object key) {
				return values[indexOf(key)];
			}

			public double getDouble(Object key) {
				return values[indexOf(key)];
			}

			public void set(Object key, Object value) {
				values[indexOf(key)] = ((Number) value).intValue();
			}

			public void setInt(Object key, int value) {
				values[indexOf(key)] = value;
			}
		};
	}

	/** An edge map whose values are the ints of the array, by edge index. */
	public static EdgeMap wrapEdgeMap(int[] values) {
		return (EdgeMap) intMap(values);
	}

	/** A map whose values are the doubles of the array. */
	public static NodeMap wrap(double[] values) {
		return doubleMap(values);
	}

	/** A map whose values are the booleans of the array. */
	public static EdgeMap wrap(final boolean[] values) {
		return new ArrayMap() {
			public Object get(Object key) {
				return Boolean.valueOf(values[indexOf(key)]);
			}

			public boolean getBool(Object key) {
				return values[indexOf(key)];
			}

			public void set(Object key, Object value) {
				values[indexOf(key)] = ((Boolean) value).booleanValue();
			}

			public void setBool(Object key, boolean value) {
				values[indexOf(key)] = value;
			}
		};
	}

	/** A map whose values are the objects of the array. */
	public static NodeMap wrap(final Object[] values) {
		return new ArrayMap() {
			public Object get(Object key) {
				return values[indexOf(key)];
			}

			public void set(Object key, Object value) {
				values[indexOf(key)] = value;
			}
		};
	}

	/** A node map whose values are the objects of the array. */
	public static NodeMap newNodeMap(Object[] values) {
		return wrap(values);
	}

	/** A node map whose values are the doubles of the array. */
	public static NodeMap newNodeDoubleMap(double[] values) {
		return doubleMap(values);
	}

	/** An edge map whose values are the doubles of the array. */
	public static EdgeMap newEdgeDoubleMap(double[] values) {
		return (ArrayMap) doubleMap(values);
	}

	/** An edge map whose values are the booleans of the array. */
	public static EdgeMap newEdgeBoolMap(boolean[] values) {
		return wrap(values);
	}

	/** A node map whose values are the booleans of the array. */
	public static NodeMap newNodeFlags(boolean[] values) {
		return (ArrayMap) wrap(values);
	}

	/** A node map over any nodes, backed by a hash map. */
	public static NodeMap newNodeMap() {
		final java.util.Map<Object, Object> values = new java.util.HashMap<Object, Object>();
		return new ArrayMap() {
			public Object get(Object key) {
				return values.get(key);
			}

			public void set(Object key, Object value) {
				values.put(key, value);
			}
		};
	}

	/** An edge map over any edges, backed by a hash map. */
	public static EdgeMap newEdgeMap() {
		return (EdgeMap) newNodeMap();
	}

	/** A map over any keys, nodes and edges alike, backed by a hash map. */
	public static DataMap newDataMap() {
		final java.util.Map<Object, Object> values = new java.util.HashMap<Object, Object>();
		return new DataMap() {
			public Object get(Object key) {
				return values.get(key);
			}

			public void set(Object key, Object value) {
				values.put(key, value);
			}
		};
	}

	/** The map types that array maps serve as. */
	abstract static class ArrayMap implements NodeMap, EdgeMap {
	}

	/** A read-only map whose values are those the map holds. */
	public static com.velmetia.obf.graph.DataMap2 wrap(final java.util.Map values) {
		return values::get;
	}
}
