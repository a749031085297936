package com.velmetia.properties;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.views.properties.tabbed.IActionProvider;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;

/**
 * Inoperative implementation of the tabbed properties action provider. This class provides no actions.
 * 
 * @see IActionProvider
 * 
 */
public class NoOpActionProvider implements IActionProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.IActionProvider#setActionBars(org.eclipse.ui.views.properties
	 * .tabbed.ITabbedPropertySheetPageContributor, org.eclipse.ui.IActionBars)
	 */
	public void setActionBars(ITabbedPropertySheetPageContributor contributor, IActionBars actionBars) {
		// do nothing
	}

}
