package com.velmetia.obf.layout;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.Bond;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.obf.util.Accessor;

import java.util.HashSet;

/**
 * Policy for controlling which labels are placed. The selection of the label is
 * stored in the label layout data provider
 * {@link #LABEL_TO_PLACE_KEY}.
 * 
 */
public class LabelToPlacePolicy
		extends
		    AbstractLayouter {
	public static final String LABEL_TO_PLACE_KEY = "LABEL_TO_PLACE_DPKEY";

	@Override
	public boolean canLayout(GraphLayoutBase g) {
		return true;
	}

	@Override
	public void doLayout(GraphLayoutBase g) {
		// collect the labels of the selected edges
		final HashSet<Bond> labelsToPlace = new HashSet<Bond>();
		// Without a SELECTED_EDGES provider the set stays empty, so no label is marked.
		DataProvider selection = g.getDataProvider(FlagMapKeys.SELECTED_EDGES);
		if (selection != null) {
			EdgeCursor cursor = g.edges();
			while (cursor.ok()) {
				Edge edge = cursor.edge();
				if (selection.getBool(edge)) {
					Bond[] labels = g.getEdgePorts(edge);
					for (int i = 0; i < labels.length; i++) {
						labelsToPlace.add(labels[i]);
					}
				}
				cursor.next();
			}
		}

		// Answers true only for labels of selected edges. Any other item gives false.
		g.addDataProvider(LABEL_TO_PLACE_KEY, new Accessor() {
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
