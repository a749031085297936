/*
 * Supplies the menu bar and toolbar entries shared by diagram editors. GEF calls buildActions and
 * declareGlobalActionKeys during init, before the menu and toolbar contribution methods, which is
 * why getAction can find the retarget actions registered here. When an editor becomes active, GEF
 * rewires the declared global action ids to that editor's own actions.
 */
package com.velmetia.editor.actions;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.ZoomComboContributionItem;
import org.eclipse.gef.ui.actions.ZoomInRetargetAction;
import org.eclipse.gef.ui.actions.ZoomOutRetargetAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Manages the action regarding the specified diagram.
 */
public class EditorActionBarContributor extends ActionBarContributor {
	
	protected void buildActions() {
		addRetargetAction(new RetargetAction(
				GEFActionConstants.TOGGLE_GRID_VISIBILITY, 
				EditorMessages.EditorActionBarContributor_0,
				IAction.AS_CHECK_BOX));
		addRetargetAction(new ZoomInRetargetAction());
		addRetargetAction(new ZoomOutRetargetAction());	
	}
	
	public void contributeToMenu(IMenuManager menubar) {
		super.contributeToMenu(menubar);
		MenuManager viewMenu = new MenuManager("&View"); //$NON-NLS-1$
		viewMenu.add(getAction(GEFActionConstants.ZOOM_IN));
		viewMenu.add(getAction(GEFActionConstants.ZOOM_OUT));
		viewMenu.add(getAction(GEFActionConstants.TOGGLE_GRID_VISIBILITY));
		// insertAfter needs the edit menu id to exist in the menu bar. JFace throws
		// IllegalArgumentException when the id is not found.
		menubar.insertAfter(GEFActionConstants.M_EDIT, viewMenu);
	}
	public void contributeToToolBar(IToolBarManager toolbar) {
		super.contributeToToolBar(toolbar);
		toolbar.add(new ZoomComboContributionItem(getPage()));
	
	}
	protected void declareGlobalActionKeys() {
		addGlobalActionKey(ActionFactory.PRINT.getId());
		addGlobalActionKey(ActionFactory.SELECT_ALL.getId());
		addGlobalActionKey(ActionFactory.PASTE.getId());
		addGlobalActionKey(ActionFactory.DELETE.getId());
	}
	public void setActiveEditor(IEditorPart part) {
		super.setActiveEditor(part);
		// super runs first so GEF's global handlers are hooked to the new editor. Only
		// DiagramEditor instances then get their action group's entries added to the same bars.
		if (part instanceof DiagramEditor) {
			((DiagramEditor)part).getActionGroup().fillActionBars(getActionBars());
		}
	}
}
