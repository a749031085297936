package com.velmetia.layout2;

/**
 * The layers of a layered layout, top to bottom.
 */
public interface Accumulator {

	int size();

	AbstractEdge getLayer(int index);

	/**
	 * Inserts a new, empty layer of the given type at the index.
	 */
	AbstractEdge insertLayer(byte type, int index);

	void removeLayer(int index);
}
