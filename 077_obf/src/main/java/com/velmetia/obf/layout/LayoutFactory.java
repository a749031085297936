package com.velmetia.obf.layout;

import com.velmetia.obf.core.CoreLayouter;
import com.velmetia.obf.core.LayouterWrapper;
import com.velmetia.obf.engine.Layouter;
import com.velmetia.obf.engine.StageSequence;
import com.velmetia.obf.engine.StagedLayouter;
import com.velmetia.obf.labeling.LabelPlacer;

/**
 * Builds a staged layouter: a label-to-place policy stage, then a label placer stage, wrapped
 * around the configured core layouter.
 */
public class LayoutFactory {
	
	public static Layouter createDefaultLayout() {
		// With null, the core layouter keeps its own edge label placement.
		return createLayout(null);
	}
	
	public static Layouter createLayout(Object edgeLabelPlacement) {
		LabelPlacer labelShifter= new LabelPlacer();
		labelShifter.setPlaceEdgeLabels(true);
		labelShifter.setPlaceNodeLabels(true);
		labelShifter.setSelection("LABEL_TO_PLACE_DPKEY");

		CoreLayouter layouter = new CoreLayouter();
		layouter.setSpacing(30);
		layouter.setSpacingFactor(2.0);
		layouter.setLabelingEnabled(true);
		layouter.setLabelingMode((byte) 2);
		// Null leaves the core layouter's default placement unchanged.
		if (edgeLabelPlacement != null) {
			layouter.setEdgeLabelPlacement(edgeLabelPlacement);
		}
		
		StageSequence ml= new StageSequence();
		ml.append(new LabelToPlacePolicy());
		ml.append(labelShifter);
		
		return new StagedLayouter(ml, new LayouterWrapper(layouter));
	}

}
