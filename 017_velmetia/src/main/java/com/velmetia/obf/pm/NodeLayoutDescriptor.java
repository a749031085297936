package com.velmetia.obf.pm;

/**
 * Stands in for a descriptor of the embedded layout library that the node layout factory fills
 * and hands to the node layouter (com.velmetia.obf.pl.NodeLayouter); it stands in no part. It holds the
 * value set on it.
 */
public class NodeLayoutDescriptor {
	private double factor;

	public void setFactor(double factor) {
		this.factor = factor;
	}
}
