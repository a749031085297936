package com.velmetia.obf.results;

import com.velmetia.obf.frontend.ResultContainer;

/**
 * Creates the viewer that shows a parse result. The user interface contributes the implementation
 * through the "resultViewerFactory" element of the reverse engineering UI contributor extension
 * point.
 */
public interface ResultViewerFactory {

	/** A viewer of the parse result, shown by its <code>show</code>. */
	ResultView createViewer(ResultContainer result, boolean embedded);

	/** The viewer of a parse result. */
	interface ResultView {
		void show();
	}
}
