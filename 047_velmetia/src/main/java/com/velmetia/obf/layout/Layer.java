package com.velmetia.obf.layout;

/**
 * The layers of a layered drawing, in order: each item holds the nodes of one layer.
 */
public interface Layer {

	/**
	 * The number of layers.
	 */
	int size();

	/**
	 * The layer at the given index.
	 */
	LayerItem get(int index);

	/**
	 * Inserts a new, empty layer of the given type at the given index and returns it.
	 */
	LayerItem insert(byte type, int index);

	/**
	 * A new, empty list of layers of the same kind, for laying out a part of the graph.
	 */
	Layer createEmpty();
}
