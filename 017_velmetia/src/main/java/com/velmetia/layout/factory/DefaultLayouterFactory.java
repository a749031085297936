package com.velmetia.layout.factory;

import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.layout.AbstractGraphLayouter;
import com.velmetia.obf.layout.DefaultLayoutFactory;

/**
 * Factory that lays out with the default layout of {@link DefaultLayoutFactory}: its core is set
 * up as an orthogonal layout, and it places the labels of the selected edges. The other factories
 * of this plug-in need layouters that stand in no part; this one is the provider the plug-in
 * registers until they do.
 */
public class DefaultLayouterFactory extends AbstractGraphLayouter<LayoutStage> {

	@Override
	protected LayoutStage createLayouter() {
		return DefaultLayoutFactory.createDefaultLayout();
	}

	/**
	 * The default layout comes configured from its factory.
	 */
	@Override
	protected void configureLayouter(LayoutStage layouter) {
	}
}
