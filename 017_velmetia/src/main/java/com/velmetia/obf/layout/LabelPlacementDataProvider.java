package com.velmetia.obf.layout;

import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeFilter;
import com.velmetia.obf.graph.EdgeRef;
import com.velmetia.obf.graphlayout.AbstractLayoutStage;
import com.velmetia.obf.graphlayout.LayoutGraph;
import com.velmetia.obf.graphlayout.LayoutOption;
import com.velmetia.obf.graphlayout.Port;
import com.velmetia.obf.filters.EdgeFilterCallback;

import java.util.HashSet;
import java.util.Set;

public class LabelPlacementDataProvider extends AbstractLayoutStage {
	public static final String LABEL_PLACEMENT_KEY = "LABEL_TO_PLACE_DPKEY";

	public boolean isApplicable(LayoutGraph layoutGraph) {
		return true;
	}

	/**
	 * Collects the ports of edges flagged in SELECTED_EDGES. Without that provider the set stays
	 * empty and no port is selected.
	 */
	public void doLayout(LayoutGraph layoutGraph) {
		final Set<Port> labelPorts = new HashSet<Port>();
		EdgeFilter filter = layoutGraph.getDataProvider(LayoutOption.SELECTED_EDGES);

		if (filter != null) {
			EdgeCursor edges = layoutGraph.edges();

			while (edges.isValid()) {
				EdgeRef edge = edges.edge();

				if (filter.getBool(edge)) {
					Port[] ports = layoutGraph.getPorts(edge);
					
					for (int i = 0; i < ports.length; i++) {
						labelPorts.add(ports[i]);
					}
				}
				edges.next();
			}
		}

		// Although the parameter is named edge, the set holds ports, so only those ports answer
		// true.
		layoutGraph.addDataProvider(LABEL_PLACEMENT_KEY, new EdgeFilterCallback() {
			@Override
			public boolean getBool(Object edge) {
				return labelPorts.contains(edge);
			}
		});
		doLayoutCore(layoutGraph);

		// Removed after the core layout so the key does not remain on the graph after this stage.
		layoutGraph.removeDataProvider(LABEL_PLACEMENT_KEY);
	}
}
