package com.velmetia.layout2;

/**
 * The label of a group node, as far as the layered layout reads it.
 */
public interface NodeLabel {

	double height();
}
