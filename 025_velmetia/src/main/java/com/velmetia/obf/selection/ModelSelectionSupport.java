package com.velmetia.obf.selection;

import com.velmetia.obf.navigator.TreeView;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Selects model elements in the model tree view of the active workbench page.
 */
public class ModelSelectionSupport {

	/**
	 * Shows the model tree view and selects and reveals the given model elements in it.
	 * 
	 * @return the tree view, or null where no page is open or the view can't be shown
	 */
	public static TreeView selectElements(Collection<?> elements) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null)
			return null;
		try {
			IViewPart view = page.showView(TreeView.VIEW_ID, null, IWorkbenchPage.VIEW_VISIBLE);
			if (!(view instanceof TreeView))
				return null;
			TreeView treeView = (TreeView) view;
			treeView.selectReveal(new StructuredSelection(new ArrayList<Object>(elements)));
			return treeView;
		} catch (PartInitException e) {
			return null;
		}
	}
}
