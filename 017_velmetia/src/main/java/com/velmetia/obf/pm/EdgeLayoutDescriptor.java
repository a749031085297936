package com.velmetia.obf.pm;

/**
 * Stands in for a descriptor of the embedded layout library that the node layout factory fills
 * and hands to the node layouter (com.velmetia.obf.pl.NodeLayouter); it stands in no part. It holds the
 * values set on it.
 */
public class EdgeLayoutDescriptor {
	private boolean flag;
	private double first;
	private double second;
	private double third;

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setFirst(double value) {
		this.first = value;
	}

	public void setSecond(double value) {
		this.second = value;
	}

	public void setThird(double value) {
		this.third = value;
	}
}
