package com.velmetia.layout.factory;

import com.velmetia.obf.configurators.SelectedNodesConfigurator;
import com.velmetia.obf.layout.AbstractGraphLayouter;
import com.velmetia.obf.layout.LayoutConfigurator;
import com.velmetia.labels.LabelLayoutDecorator;
import com.velmetia.obf.labeling.LabelPlacementOption;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.ph.CompositeLabelLayouter;
import com.velmetia.obf.pl.NodeLayouter;
import com.velmetia.obf.pm.EdgeLayoutDescriptor;
import com.velmetia.obf.pm.NodeLayoutDescriptor;

import java.util.Collection;

/**
 * Factory that creates and configures a node layouter.
 *
 */
public class NodeConfigFactory extends AbstractGraphLayouter {

	/**
	 * Creates a new <code>NodeLayouter</code> node layouter.
	 * Subclasses may override this method to supply their own subtype
	 * of <code>NodeLayouter</code>.
	 * @return the new node layouter
	 */
	public NodeLayouter createNodeLayouter() {
		return new NodeLayouter();
	}

	@Override
	protected Collection<LayoutConfigurator<NodeLayouter>> createLayoutConfigurators() {
		// The collection from the superclass must accept add; SelectedNodesConfigurator goes after
		// whatever it already holds.
		Collection configurators = super.createLayoutConfigurators();
		configurators.add(new SelectedNodesConfigurator());
		return configurators;
	}
	
	protected void configureNode (NodeLayouter n) {
        n.setLabelLayouter(new CompositeLabelLayouter(new LabelPlacementOption(), new LabelLayoutDecorator()));
        n.setLabelLayouterEnabled(true);
        
        n.setStyle((byte) 2);
        // Incremental layout passes 0, any other passes 1.
        n.setLayoutMode(getFeedback().getSourceLocked() ? (byte) 0 : (byte) 1);

        EdgeLayoutDescriptor e = new EdgeLayoutDescriptor();
        e.setFlag(true);
        e.setFirst(20.0);
        e.setSecond(20.0);
        e.setThird(20.0);
        n.setEdgeLayoutDescriptor(e);

        NodeLayoutDescriptor o = new NodeLayoutDescriptor();
        o.setFactor(0.5);
        n.setNodeLayoutDescriptor(o);
	 }
	
	@Override
	protected void configureLayouter(LayoutStage layouter) {
		// This is com.velmetia.obf.pl.NodeLayouter; the cast throws ClassCastException if
		// createLayouter returns another type.
		configureNode((NodeLayouter) layouter);
	}

	@Override
	public LayoutStage createLayouter() {
		return createNodeLayouter();
	}

}
