package com.velmetia.layout.factory;

import com.velmetia.obf.layout.AbstractGraphLayouter;
import com.velmetia.labels.LabelLayoutDecorator;
import com.velmetia.labels.LayoutStage;

/**
 * Factory that creates and configures an edge label layouter.
 *
 */
public class EdgeLabelFactory extends AbstractGraphLayouter {

	/**
	 * Creates a new <code>com.velmetia.obf.pr.EdgeLabelingLayouter</code> edge label layouter.
	 * Subclasses may override this method to supply their own subtype
	 * of <code>com.velmetia.obf.pr.EdgeLabelingLayouter</code>.
	 * @return the new edge label layouter
	 */
	public com.velmetia.obf.pr.EdgeLabelingLayouter createEdgeLabel() {
		return new com.velmetia.obf.pr.EdgeLabelingLayouter();
	}
	
	/**
	 * The label layouter and its flag repeat the pair set on pr.OrthogonalEdgeLayouter in the edge factories; a new
	 * decorator is made per call, so none is shared.
	 */
	protected void configureEdgeLabel(com.velmetia.obf.pr.EdgeLabelingLayouter label) {
    label.setFirst(false);
    label.setSecond(false);
    label.setThird(true);
    label.setLabelLayouter(new LabelLayoutDecorator());
    label.setLabelLayouterEnabled(true);
	 }

	@Override
	protected void configureLayouter(LayoutStage layouter) {
		// The cast throws ClassCastException if createLayouter returns anything but a pr.EdgeLabelingLayouter.
		configureEdgeLabel((com.velmetia.obf.pr.EdgeLabelingLayouter) layouter);
	}

	@Override
	public LayoutStage createLayouter() {
		return createEdgeLabel();
	}

}
