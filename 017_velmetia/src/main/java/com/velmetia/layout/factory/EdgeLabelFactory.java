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
	 * Creates a new <code>com.velmetia.obf.pr.d</code> edge label layouter.
	 * Subclasses may override this method to supply their own subtype
	 * of <code>com.velmetia.obf.pr.d</code>.
	 * @return the new edge label layouter
	 */
	public com.velmetia.obf.pr.d createEdgeLabel() {
		return new com.velmetia.obf.pr.d();
	}
	
	/**
	 * The label layouter and its flag repeat the pair set on pr.OrthogonalEdgeLayouter in the edge factories; a new
	 * decorator is made per call, so none is shared.
	 */
	protected void configureEdgeLabel(com.velmetia.obf.pr.d label) {
    label.ff(false);
    label.fe(false);
    label.fh(true);
    label.setLabelLayouter(new LabelLayoutDecorator());
    label.setLabelLayouterEnabled(true);
	 }

	@Override
	protected void configureLayouter(LayoutStage layouter) {
		// The cast throws ClassCastException if createLayouter returns anything but a pr.d.
		configureEdgeLabel((com.velmetia.obf.pr.d) layouter);
	}

	@Override
	public LayoutStage createLayouter() {
		return createEdgeLabel();
	}

}
