package com.velmetia.layout.factory;

import com.velmetia.labels.LayoutStage;
import com.velmetia.layout.AbstractHierarchicLayouter;
import com.velmetia.layout.AbstractLayout;
import com.velmetia.obf.layout.AbstractGraphLayouter;

/**
 * Factory that lays out the nodes with the hierarchic layouter, 30 apart within and between the
 * layers. The node layouter of {@link NodeConfigFactory} (the incremental hierarchic layout) and
 * the layouters of the other factories of this plug-in stand in no part; this one is the provider
 * the plug-in registers until they do. Edge-only runs and nested connections are routed by the
 * default layout of the superclass.
 */
public class DefaultLayouterFactory extends AbstractGraphLayouter<LayoutStage> {

	@Override
	protected LayoutStage createLayouter() {
		return new AbstractHierarchicLayouter();
	}

	@Override
	protected void configureLayouter(LayoutStage layouter) {
		AbstractLayout drawer = (AbstractLayout) ((AbstractHierarchicLayouter) layouter).getDrawer();
		drawer.setNodeDistance(30);
		drawer.setLayerDistance(30);
	}
}
