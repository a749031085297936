/*
 * Assembles a layout pipeline made of a LabelToPlacePolicy stage, a placement option for both node
 * and edge labels, and the configured layouter. These are combined into one SequencedStage.
 */
package com.velmetia.obf.layout;

import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.config.LayoutConfig;
import com.velmetia.obf.graphlayout.LayouterInvoker;
import com.velmetia.obf.graphlayout.SequencedStage;
import com.velmetia.obf.labeling.LabelPlacementOption;

import java.util.ArrayList;

public class LayoutFactory {
	
	public static LayoutStage createDefaultLayout() {
		return createLayout(null);
	}
	
	public static LayoutStage createLayout(Object edgeLabelPlacement) {
		LabelPlacementOption labelShifter= new LabelPlacementOption();
		labelShifter.setPlaceEdgeLabels(true);
		labelShifter.setPlaceNodeLabels(true);
		labelShifter.setSelectionKey("LABEL_TO_PLACE_DPKEY");

		LayoutConfig layouter = new LayoutConfig();
		layouter.setMinimumNodeDistance(30);
		layouter.setMinimumEdgeDistance(2.0);
		layouter.setOrthogonalRouting(true);
		layouter.setCompaction((byte) 2);
		// A null argument, as passed by createDefaultLayout, leaves the LayoutConfig algorithm
		// unset here.
		if (edgeLabelPlacement != null) {
			layouter.setAlgorithm(edgeLabelPlacement);
		}
		
		// Stages are listed in this order, with LabelToPlacePolicy ahead of the label placement
		// option, and handed to SequencedStage together with the layouter invoker.
		ArrayList<LayoutStage> ml= new ArrayList<LayoutStage>();
		ml.add(new LabelToPlacePolicy());
		ml.add(labelShifter);
		
		return new SequencedStage(ml, new LayouterInvoker(layouter));
	}

}
