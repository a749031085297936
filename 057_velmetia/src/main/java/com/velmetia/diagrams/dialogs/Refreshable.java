package com.velmetia.diagrams.dialogs;

/**
 * Implemented by views that a filter asks to update after one of its options changes.
 */
public interface Refreshable {

	/**
	 * Updates the view.
	 */
	void refresh();
}
