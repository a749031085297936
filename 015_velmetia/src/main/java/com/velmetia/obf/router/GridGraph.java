package com.velmetia.obf.router;

import com.velmetia.labels.GraphLayoutBase;

/**
 * The orthogonal edge router run with the bus router's settings: its grid lines keep the node
 * distance from the node sides.
 */
class GridGraph extends OrthogonalEdgeRouter {
	private final SettingsAdapter settings;

	GridGraph(SettingsAdapter settings) {
		this.settings = settings;
		settings.attach(this);
	}

	public void doLayout(GraphLayoutBase graph) {
		space = settings.getNodeDistance();
		super.doLayout(graph);
	}
}
