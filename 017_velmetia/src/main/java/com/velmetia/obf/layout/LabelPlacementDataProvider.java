/*
 * Runs its core layouter with a temporary predicate, published under LABEL_PLACEMENT_KEY, that is
 * true only for ports of edges flagged in the SELECTED_EDGES map, and removes it once the core
 * layout returns. Without that map no port is collected, so the predicate is false for every
 * object.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeFilter;
import com.velmetia.obf.graph.Edge;
import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.keys.FlagMapKeys;
import com.velmetia.labels.Bond;
import com.velmetia.obf.util.Accessor;

import java.util.HashSet;
import java.util.Set;

public class LabelPlacementDataProvider extends AbstractLayouter {
	public static final String LABEL_PLACEMENT_KEY = "LABEL_TO_PLACE_DPKEY";

	public boolean canLayout(GraphLayoutBase layoutGraph) {
		return true;
	}

	public void doLayout(GraphLayoutBase layoutGraph) {
		final Set<Bond> labelPorts = new HashSet<Bond>();
		EdgeFilter filter = layoutGraph.getDataProvider(FlagMapKeys.SELECTED_EDGES);

		if (filter != null) {
			EdgeCursor edges = layoutGraph.edges();

			while (edges.isValid()) {
				Edge edge = edges.edge();

				if (filter.getBool(edge)) {
					Bond[] ports = layoutGraph.getEdgePorts(edge);
					
					for (int i = 0; i < ports.length; i++) {
						labelPorts.add(ports[i]);
					}
				}
				edges.next();
			}
		}

		layoutGraph.addDataProvider(LABEL_PLACEMENT_KEY, new Accessor() {
			@Override
			public boolean getBool(Object edge) {
				return labelPorts.contains(edge);
			}
		});
		doLayoutCore(layoutGraph);

		// Removed so that later stages never see this run's selection.
		layoutGraph.removeDataProvider(LABEL_PLACEMENT_KEY);
	}
}
