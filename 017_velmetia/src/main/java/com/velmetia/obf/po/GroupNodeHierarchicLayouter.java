package com.velmetia.obf.po;

import com.velmetia.layout.AbstractHierarchicLayouter;

/**
 * Stands in for the group node layouter of the embedded layout library, which the group node
 * factory configures and which stands in no part. It lays the graph out with the project's
 * hierarchic layouter. The settings made through setDistance and setFlag have no counterpart there: they are
 * kept and don't change the result.
 */
public class GroupNodeHierarchicLayouter extends AbstractHierarchicLayouter {
	private double distance;
	private boolean flag;

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
