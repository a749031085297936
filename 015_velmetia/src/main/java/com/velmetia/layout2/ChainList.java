package com.velmetia.layout2;

/**
 * The lanes (layers or sequences) of the layered layout, in order.
 */
public interface ChainList {

	int size();

	AbstractEdge get(int index);
}
