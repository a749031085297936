package com.velmetia.obf.graph;

/**
 * Values that belong to the nodes, edges or other elements of a graph: read with get, getInt,
 * getDouble and getBool, written with set, setInt, setDouble and setBool. A read-only provider
 * implements get (and the typed getters it answers differently); writing to it throws. The other
 * names stand for these eight operations and are kept for their callers.
 */
public interface DataMap2 {

	Object get(Object key);

	/**
	 * The value as an int: a Number's int value, 0 for no value.
	 */
	default int getInt(Object key) {
		Object v = get(key);
		return v == null ? 0 : ((Number) v).intValue();
	}

	/**
	 * The value as a double: a Number's double value, 0 for no value.
	 */
	default double getDouble(Object key) {
		Object v = get(key);
		return v == null ? 0.0 : ((Number) v).doubleValue();
	}

	/**
	 * The value as a boolean: a Boolean's value, otherwise whether there is a value.
	 */
	default boolean getBool(Object key) {
		Object v = get(key);
		return v instanceof Boolean ? ((Boolean) v).booleanValue() : v != null;
	}

	default void set(Object key, Object value) {
		throw new UnsupportedOperationException("read-only");
	}

	default void setInt(Object key, int value) {
		set(key, Integer.valueOf(value));
	}

	default void setDouble(Object key, double value) {
		set(key, Double.valueOf(value));
	}

	default void setBool(Object key, boolean value) {
		set(key, Boolean.valueOf(value));
	}

	// ---- the same operations under the other names

	default Object lookup(Object key) {
		return get(key);
	}

	default boolean getBoolean(Object key) {
		return getBool(key);
	}

	default boolean contains(Object key) {
		return getBool(key);
	}

	default boolean hasValue(Object key) {
		return getBool(key);
	}

	default boolean hasFlag(Object key) {
		return getBool(key);
	}

	default boolean isMarked(Object key) {
		return getBool(key);
	}

	default boolean isSet(Object key) {
		return getBool(key);
	}

	default int count(Object key) {
		return getInt(key);
	}

	default double getWeight(Object key) {
		return getDouble(key);
	}

	default void put(Object key, Object value) {
		set(key, value);
	}

	default void assign(Object key, Object value) {
		set(key, value);
	}

	default void putInt(Object key, int value) {
		setInt(key, value);
	}

	default void setBoolean(Object key, boolean value) {
		setBool(key, value);
	}

	default void setFlag(Object key, boolean value) {
		setBool(key, value);
	}

	default void setMarked(Object key, boolean value) {
		setBool(key, value);
	}

	default void setWeight(Object key, double value) {
		setDouble(key, value);
	}
}
