package com.velmetia.layout.factory;

import com.velmetia.obf.layout.AbstractGraphLayouter;
import com.velmetia.labels.EdgeLabelPlacer;
import com.velmetia.labels.LabelPlacer;
import com.velmetia.labels.LabelLayoutDecorator;
import com.velmetia.labels.LayoutStage;

/**
 * Factory that creates and configures an edge layouter.
 *
 */
public class EdgeConfigFactory extends AbstractGraphLayouter {

	/**
	 * Creates a new <code>com.velmetia.obf.pr.OrthogonalEdgeLayouter</code> edge layouter.
	 * Subclasses may override this method to supply their own subtype
	 * of <code>com.velmetia.obf.pr.OrthogonalEdgeLayouter</code>.
	 * @return the new edge layouter
	 */
	public com.velmetia.obf.pr.OrthogonalEdgeLayouter createEdgeLayouter() {
		return new com.velmetia.obf.pr.OrthogonalEdgeLayouter();
	}
	
	/**
	 * Each call returns a new label placer, so no constraint object is shared between layouts.
	 */
	@Override
	protected EdgeLabelPlacer createPrimaryPortConstraint() {
		return new LabelPlacer();
	}

	@Override
	protected EdgeLabelPlacer createTertiaryPortConstraint() {
		return new LabelPlacer();
	}

	@Override
	protected EdgeLabelPlacer createSecondaryPortConstraint() {
		return new LabelPlacer();
	}
	
	    /**
	     * Same settings as the pr.OrthogonalEdgeLayouter branch of EdgeLayouterFactory, plus setIncremental fed from the
	     * incremental flag.
	     */
	    protected void execute(com.velmetia.obf.pr.OrthogonalEdgeLayouter e) {
	       e.setIncremental(getFeedback().getSourceLocked());
	       e.setFlag(true);
	       e.setLabelLayouter(new LabelLayoutDecorator());
	       e.setLabelLayouterEnabled(true);
	       e.setValue(13);
	       e.setStyle((byte) 2);
	    }

	@Override
	protected void configureLayouter(LayoutStage layouter) {
		// If createLayouter is overridden to return something other than a pr.OrthogonalEdgeLayouter, this cast throws
		// ClassCastException.
		execute((com.velmetia.obf.pr.OrthogonalEdgeLayouter) layouter);
	}

	@Override
	public LayoutStage createLayouter() {
		return createEdgeLayouter();
	}

}
