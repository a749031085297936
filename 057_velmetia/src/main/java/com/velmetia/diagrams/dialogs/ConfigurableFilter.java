package com.velmetia.diagrams.dialogs;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;

/**
 * An implementation of {@link ViewerFilter} that can provide controls to modify on-the-fly how
 * the filter works.
 */
public abstract class ConfigurableFilter extends ViewerFilter {

	/**
	 * Create the controls to modify how the filter works.
	 *
	 * The callback should notify the refresher whenever the filter should be refreshed.
	 *
	 * @param parent Parent composite of the new controls
	 * @param refresher Refresh callback
	 */
	public abstract void createControls(Composite parent, Refreshable refresher);
}
