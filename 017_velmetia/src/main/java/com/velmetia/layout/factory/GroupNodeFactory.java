package com.velmetia.layout.factory;

import com.velmetia.obf.layout.AbstractGraphLayouter;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.po.r;

/**
 * Factory that creates and configures a group node layouter.
 *
 */
public class GroupNodeFactory extends AbstractGraphLayouter {

	/**
	 * Creates a new <code>r</code> group node layouter.
	 * Subclasses may override this method to supply their own subtype
	 * of <code>r</code>.
	 * @return the new group node layouter
	 */
	public r createGroupNode() {
		return new r();
	}
	
	protected void configureGroupNode (r groupNode) {
    groupNode.bB(75.0);
    groupNode.eL(true);
	 }

	@Override
	protected void configureLayouter(LayoutStage layouter) {
		// This r is com.velmetia.obf.po.r, not the pl.NodeLayouter of NodeConfigFactory; any other
		// layouter makes the cast throw ClassCastException.
		configureGroupNode((r) layouter);
	}

	@Override
	public LayoutStage createLayouter() {
		return createGroupNode();
	}

}
