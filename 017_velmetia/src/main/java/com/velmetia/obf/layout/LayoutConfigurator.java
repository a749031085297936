/*
 * Contract for hooks that adjust the layout graph and layouter before layout, given the options,
 * diagram model and lookup.
 */
package com.velmetia.obf.layout;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;

public interface LayoutConfigurator<T extends LayoutStage> {
	public void configure(GraphLayoutBase layoutGraph, T layouter, RoutingOptions layoutOptions,
			ConnectionPolicy diagramModel, LayoutLookup lookup);
}
