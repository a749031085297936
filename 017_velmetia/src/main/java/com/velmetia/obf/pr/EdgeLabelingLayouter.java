package com.velmetia.obf.pr;

import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.labeling.LabelPlacementOption;

/**
 * Stands in for the edge label layouter of the embedded layout library, which the edge label
 * factory configures and which stands in no part. The nodes and edges stay as they are; the edge
 * labels are placed by the project's label placing stage ({@link LabelPlacementOption}). The
 * settings made through setFirst, setSecond and setThird have no counterpart there: they are kept and don't change
 * the result.
 */
public class EdgeLabelingLayouter extends AbstractLayouter2 {
	private boolean first;
	private boolean second;
	private boolean third;

	public void setFirst(boolean value) {
		this.first = value;
	}

	public void setSecond(boolean value) {
		this.second = value;
	}

	public void setThird(boolean value) {
		this.third = value;
	}

	protected boolean canLayoutCore(GraphLayoutBase graph) {
		return true;
	}

	protected void doLayoutCore(GraphLayoutBase graph) {
		LabelPlacementOption labels = new LabelPlacementOption();
		labels.setPlaceNodeLabels(false);
		labels.setPlaceEdgeLabels(true);
		labels.setUseSelection(false);
		labels.doLayout(graph);
	}
}
