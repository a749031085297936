package com.velmetia.obf.router;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.layout.Layouter;

/**
 * The bus router's path router: the stage that runs its edge router.
 */
class PathRouter extends AbstractLayouter implements Layouter {

	PathRouter(LayoutStage router) {
		super(router);
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return canLayoutCore(graph);
	}

	public void doLayout(GraphLayoutBase graph) {
		doLayoutCore(graph);
	}
}
