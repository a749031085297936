package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.Callback;
import com.velmetia.layout2.LayoutListener;
import com.velmetia.layout2.LayoutOptions;

/**
 * Wraps the layout listener while edge labels are laid out; the labels themselves are placed by
 * the layouter's label stage, so the wrapper hands each call on to the wrapped listener.
 */
class EdgeLabelWrapper implements LayoutListener {
	private final LayoutListener wrapped;

	EdgeLabelWrapper(LayoutListener wrapped) {
		this.wrapped = wrapped;
	}

	LayoutListener getWrapped() {
		return wrapped;
	}

	public void beforeLayout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback) {
		if (wrapped != null) {
			wrapped.beforeLayout(graph, acc, options, callback);
		}
	}

	public void afterLayout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback) {
		if (wrapped != null) {
			wrapped.afterLayout(graph, acc, options, callback);
		}
	}
}
