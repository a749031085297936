package com.velmetia.obf.layout;

import com.velmetia.obf.base.DataProvider;
import com.velmetia.obf.base.Edge;
import com.velmetia.obf.base.EdgeCursor;
import com.velmetia.obf.layouter.AbstractLayoutStage;
import com.velmetia.obf.layouter.EdgeLabel;
import com.velmetia.obf.layouter.LayoutGraph;
import com.velmetia.obf.layouter.Layouter;
import com.velmetia.obf.util.DataProviderAdapter;

import java.util.HashSet;

/**
 * Policy for controlling which labels are placed. The selection of the label is
 * stored in the label layout data provider
 * {@link #LABEL_TO_PLACE_KEY}.
 * 
 */
public class LabelToPlacePolicy
		extends
		    AbstractLayoutStage {
	public static final String LABEL_TO_PLACE_KEY = "LABEL_TO_PLACE_DPKEY";

	@Override
	public boolean canLayout(LayoutGraph g) {
		return true;
	}

	@Override
	public void placeLabels(LayoutGraph g) {
		// collect the labels of the selected edges
		final HashSet<EdgeLabel> labelsToPlace = new HashSet<EdgeLabel>();
		// Without a SELECTED_EDGES provider the set stays empty, so no label is marked.
		DataProvider selection = g.getDataProvider(Layouter.SELECTED_EDGES);
		if (selection != null) {
			EdgeCursor cursor = g.edges();
			while (cursor.ok()) {
				Edge edge = cursor.edge();
				if (selection.getBool(edge)) {
					EdgeLabel[] labels = g.getEdgeLabels(edge);
					for (int i = 0; i < labels.length; i++) {
						labelsToPlace.add(labels[i]);
					}
				}
				cursor.next();
			}
		}

		// Answers true only for labels of selected edges. Any other item gives false.
		g.addDataProvider(LABEL_TO_PLACE_KEY, new DataProviderAdapter() {
			@Override
			public boolean getBool(Object item) {
				return labelsToPlace.contains(item);
			}
		});
		// let the super class run the core layout
		doLayoutCore(g);
		// Removed after the core layout, so the key does not stay on the graph for later stages.
		g.removeDataProvider(LABEL_TO_PLACE_KEY);
	}

}
