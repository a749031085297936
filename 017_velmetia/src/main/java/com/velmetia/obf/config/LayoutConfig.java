package com.velmetia.obf.config;

import com.velmetia.layout.AbstractHierarchicLayouter;
import com.velmetia.layout.AbstractLayout;
import com.velmetia.layout.PolylineDrawer;

/**
 * The core layouter of the default layout, set up as an orthogonal layout with compaction. The
 * orthogonal layouter (planarization and orthogonal compaction) stands in no part; until it does,
 * the hierarchic layouter stands in for it: the minimum node distance becomes the distance between
 * nodes and between layers, the minimum edge distance the spacing of edges. The routing style,
 * the compaction and the algorithm are kept for the orthogonal layouter.
 */
public class LayoutConfig extends AbstractHierarchicLayouter {
	private boolean orthogonalRouting;
	private byte compaction;
	private Object algorithm;

	public LayoutConfig() {
		setDrawer(new PolylineDrawer());
	}

	public void setMinimumNodeDistance(double distance) {
		AbstractLayout drawer = (AbstractLayout) getDrawer();
		drawer.setNodeDistance(distance);
		drawer.setLayerDistance(distance);
	}

	public void setMinimumEdgeDistance(double distance) {
		((AbstractLayout) getDrawer()).setEdgeSpacing(distance);
	}

	public void setOrthogonalRouting(boolean orthogonalRouting) {
		this.orthogonalRouting = orthogonalRouting;
	}

	public void setCompaction(byte compaction) {
		this.compaction = compaction;
	}

	public void setAlgorithm(Object algorithm) {
		this.algorithm = algorithm;
	}
}
