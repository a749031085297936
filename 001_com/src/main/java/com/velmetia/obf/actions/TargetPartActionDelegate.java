package com.velmetia.obf.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A convenience superclass for implementing
 * action delegates associated with a workbench part.
 */
public abstract class TargetPartActionDelegate implements IObjectActionDelegate {

	/**
	 * Sets the active part for this action.
	 * This is the target part to use for this action.
	 * @param action the proxy action presented to the user in  the UI
	 * @param targetPart the new target part
	 */    
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Both fields stay null until the workbench calls the matching callback, so subclasses
		// must not assume either is set.
		this.targetPart = targetPart;
	}

	/* (non-Javadoc)
	 * Method declared in IActionDelegate.
	 */ 
	public void selectionChanged(IAction action, ISelection selection) {
		// Stored exactly as passed in. It is null until the first selection change arrives.
		this.selection= selection;
	}
	
	/**
	 * Returns the target part of this delegate. This is the workbench part
	 * which is the target of this action.
	 * <p>
	 * The target part is provided to the delegate through
	 * the <code>setActivePart</code> method.
	 * </p>
	 * @return the target workbench part
	 */
	protected IWorkbenchPart getTargetPart() {
		return targetPart;
	}
	
	/**
	 * Returns the selection of this action delegate.
	 * The selection is provided to the delegate through
	 * the <code>selectionChanged</code> method. 
	 * 
	 * @return the selection
	 */
	protected ISelection getSelection() {
		return selection;
	}

	/**
	 * Returns the shell of the target part of this
	 * action.
	 * 
	 * @return the shell
	 */
	protected Shell getShell() {
		// Throws NullPointerException if no target part has been set yet.
		return getTargetPart().getSite().getShell();
	}
	
	/**
	 * The target part for this action.
	 */
	private IWorkbenchPart targetPart;

	/**
	 * The target selection for this action.
	 */
	private ISelection selection;
}
