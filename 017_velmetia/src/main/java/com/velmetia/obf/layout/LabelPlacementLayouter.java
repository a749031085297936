/*
 * Runs its core layout with cached spacing, compaction and orthogonal-routing settings, then runs
 * a SequencedStage of LabelPlacementDataProvider and label options that place edge and node
 * labels, using the provider's key as their selection key. The settings object is created on first
 * access and reused, so changes made to it carry into later layouts.
 */
package com.velmetia.obf.layout;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graphlayout.SequencedStage;
import com.velmetia.obf.labeling.LabelPlacementOption;
import com.velmetia.obf.graphlayout.LayouterInvoker;
import com.velmetia.obf.config.LayoutConfig;

public class LabelPlacementLayouter extends AbstractLayouter {
	private LayoutConfig settings;

	public LabelPlacementLayouter() {
		setCoreLayouter(new LayouterInvoker(getDefaultSettings()));
	}

	public void doLayout(GraphLayoutBase layoutGraph) {
		doLayoutCore(layoutGraph);
		
		new SequencedStage(new LabelPlacementDataProvider(), createLabelSettings()).doLayout(
				layoutGraph);
	}

	public LayoutConfig getDefaultSettings() {
		if (settings == null) {
			settings = new LayoutConfig();

			settings.setMinimumNodeDistance(30);
			settings.setMinimumEdgeDistance(2.0);
			settings.setOrthogonalRouting(true);
			settings.setCompaction((byte) 2);
		}
		return settings;
	}

	private LayoutStage createLabelSettings() {
		LabelPlacementOption option = new LabelPlacementOption();

		option.setPlaceEdgeLabels(true);
		option.setPlaceNodeLabels(true);
		option.setSelectionKey(LabelPlacementDataProvider.LABEL_PLACEMENT_KEY);
		
		return option;
	}

	public boolean canLayout(GraphLayoutBase layoutGraph) {
		return true;
	}
}
