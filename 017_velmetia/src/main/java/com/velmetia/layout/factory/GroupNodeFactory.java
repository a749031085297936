package com.velmetia.layout.factory;

import com.velmetia.obf.layout.AbstractGraphLayouter;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.po.GroupNodeHierarchicLayouter;

/**
 * Factory that creates and configures a group node layouter.
 *
 */
public class GroupNodeFactory extends AbstractGraphLayouter {

	/**
	 * Creates a new <code>GroupNodeHierarchicLayouter</code> group node layouter.
	 * Subclasses may override this method to supply their own subtype
	 * of <code>GroupNodeHierarchicLayouter</code>.
	 * @return the new group node layouter
	 */
	public GroupNodeHierarchicLayouter createGroupNode() {
		return new GroupNodeHierarchicLayouter();
	}
	
	protected void configureGroupNode (GroupNodeHierarchicLayouter groupNode) {
    groupNode.setDistance(75.0);
    groupNode.setFlag(true);
	 }

	@Override
	protected void configureLayouter(LayoutStage layouter) {
		// This is com.velmetia.obf.po.GroupNodeHierarchicLayouter, not the pl.NodeLayouter of NodeConfigFactory; any other
		// layouter makes the cast throw ClassCastException.
		configureGroupNode((GroupNodeHierarchicLayouter) layouter);
	}

	@Override
	public LayoutStage createLayouter() {
		return createGroupNode();
	}

}
