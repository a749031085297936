/*
 * Keeps the workbench part and the selection that the workbench reports to an object action, so
 * subclasses can read them when the action runs. getShell goes through the stored part, so
 * setActivePart must have been called first.
 */
package com.velmetia.obf.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public abstract class BaseActionDelegate implements IObjectActionDelegate {

	private IWorkbenchPart activePart;
	private ISelection selection;

	public void setActivePart(IAction action, IWorkbenchPart part) {
		this.activePart = part;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}

	protected IWorkbenchPart getActivePart() {
		return activePart;
	}

	protected ISelection getSelection() {
		return selection;
	}

	protected Shell getShell() {
		return getActivePart().getSite().getShell();
	}

}
