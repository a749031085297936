package com.velmetia.obf.ph;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graphlayout.SequencedStage;

import java.util.Arrays;

/**
 * Stands in for a label stage of the embedded layout library that runs two label stages around
 * the core layouter (it stands in no part): the first stage gets the second as its core, the
 * second gets the core layouter.
 */
public class CompositeLabelLayouter extends AbstractLayouter {
	private final LayoutStage first;
	private final LayoutStage second;

	public CompositeLabelLayouter(LayoutStage first, LayoutStage second) {
		this.first = first;
		this.second = second;
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return canLayoutCore(graph);
	}

	public void doLayout(GraphLayoutBase graph) {
		new SequencedStage(Arrays.asList(first, second), getCoreLayouter()).doLayout(graph);
	}
}
