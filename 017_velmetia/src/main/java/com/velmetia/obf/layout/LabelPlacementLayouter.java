package com.velmetia.obf.layout;

import com.velmetia.obf.graphlayout.AbstractLayoutStage;
import com.velmetia.obf.graphlayout.LayoutGraph;
import com.velmetia.obf.graphlayout.LayoutOption;
import com.velmetia.obf.graphlayout.SequencedStage;
import com.velmetia.obf.labelplacement.LabelPlacementOption;
import com.velmetia.obf.config.ConfigWrapper;
import com.velmetia.obf.config.LayoutConfig;

public class LabelPlacementLayouter extends AbstractLayoutStage {
	private LayoutConfig settings;

	public LabelPlacementLayouter() {
		setCoreLayouter(new ConfigWrapper(getDefaultSettings()));
	}

	/**
	 * Core layout runs first so labels are placed against final positions. The data provider stage
	 * then exposes the selection under the key that the label option reads.
	 */
	public void doLayout(LayoutGraph layoutGraph) {
		doLayoutCore(layoutGraph);
		
		new SequencedStage(new LabelPlacementDataProvider(), createLabelSettings()).doLayout(
				layoutGraph);
	}

	/**
	 * Created once and cached; the constructor already triggers this, so later changes to the
	 * returned object affect the wrapped core layouter.
	 */
	public LayoutConfig getDefaultSettings() {
		if (settings == null) {
			settings = new LayoutConfig();

			settings.setDistance(30);
			settings.setSpacingFactor(2.0);
			settings.setAutoFlipping(true);
			settings.setPreferredPlacement((byte) 2);
		}
		return settings;
	}

	private LayoutOption createLabelSettings() {
		LabelPlacementOption option = new LabelPlacementOption();

		option.setPlaceEdgeLabels(true);
		option.setPlaceNodeLabels(true);
		// Must equal the key registered by LabelPlacementDataProvider, or no label is treated as
		// selected.
		option.setSelectionKey(LabelPlacementDataProvider.LABEL_PLACEMENT_KEY);
		
		return option;
	}

	public boolean isApplicable(LayoutGraph layoutGraph) {
		return true;
	}
}
