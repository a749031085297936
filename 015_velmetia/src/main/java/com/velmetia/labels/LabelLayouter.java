package com.velmetia.labels;

/**
 * A layout stage: an algorithm that works before or after another one, its core layouter.
 */
public interface LabelLayouter extends LayoutStage {

	/**
	 * The stage this one runs, if any.
	 */
	default LayoutStage getNextStage() {
		return null;
	}
}
