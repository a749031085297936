/*
 * Supplies the context menu of a GEF viewer, which is cleared and rebuilt each time it is shown.
 */
package com.velmetia.editor.actions;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IMenuManager;

public class GraphicalContextMenuProvider extends ContextMenuProvider {
	public GraphicalContextMenuProvider(EditPartViewer viewer) {
		super(viewer);
	}
	/**
	 * Only empty named groups are added here. Actions are placed into them later by their group
	 * id.
	 */
	public void buildContextMenu(IMenuManager menu) {
		//Set some default sections, defined in GEFActionConstants:
		GEFActionConstants.addStandardActionGroups(menu);
	
	}
}
