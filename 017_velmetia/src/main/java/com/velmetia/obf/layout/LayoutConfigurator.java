package com.velmetia.obf.layout;

import com.velmetia.obf.diagram.DiagramModel;
import com.velmetia.obf.diagram.LayoutOptions;
import com.velmetia.obf.graphlayout.LayoutGraph;
import com.velmetia.obf.graphlayout.Layouter;

/**
 * Called after the layout graph is built, with the layouter and a lookup for mapping edit parts to
 * graph elements.
 */
public interface LayoutConfigurator<T extends Layouter> {
	public void configure(LayoutGraph layoutGraph, T layouter, LayoutOptions layoutOptions,
			DiagramModel diagramModel, LayoutLookup lookup);
}
