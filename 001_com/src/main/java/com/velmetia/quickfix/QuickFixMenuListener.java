/*
 * Adds quick-fix entries to menus. As a menu listener, it adds a QuickFixContributionItem for the
 * graphical viewer's current selection to the quick-fix submenu. createContributionItems offers
 * the same kind of item, built from the workbench selection service.
 */
package com.velmetia.quickfix;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.menus.IContributionRoot;
import org.eclipse.ui.services.IServiceLocator;

public class QuickFixMenuListener implements IMenuListener2 {

	private final GraphicalViewer viewer;

	public static final String QUICKFIX_MENU_ID = "com.velmetia.diagrams.editor.quickfixMenu"; //$NON-NLS-1$

	public QuickFixMenuListener(GraphicalViewer viewer) {
		this.viewer = viewer;
	}

	public void menuAboutToShow(IMenuManager manager) {
		// Only top-level items are checked, and the search stops at the first item with the ID
		// even if it is not a menu manager.
		for (IContributionItem item : manager.getItems())
			if (QUICKFIX_MENU_ID.equals(item.getId())) {
				if (item instanceof IMenuManager) {
					IMenuManager qfmanager = (IMenuManager) item;
					qfmanager.add(new QuickFixContributionItem(viewer
							.getSelection()));
				}
				break;
			}

	}

	public void menuAboutToHide(IMenuManager manager) {
		// do nothing
	}

	public void createContributionItems(IServiceLocator serviceLocator,
			IContributionRoot additions) {
		// Uses the workbench-wide selection rather than the viewer's.
		ISelectionService service = serviceLocator
				.getService(ISelectionService.class);
		additions.addContributionItem(new QuickFixContributionItem(service
				.getSelection()), null);
	}

}
