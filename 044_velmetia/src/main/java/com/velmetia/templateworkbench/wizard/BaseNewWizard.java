/*
 * Base for the workbench new wizards: it keeps the workbench and selection passed to init and
 * hands out one StyleProfileHelper.
 */
package com.velmetia.templateworkbench.wizard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

import com.velmetia.profile.style.StyleProfileHelper;

public abstract class BaseNewWizard extends Wizard implements INewWizard{
	
	private IWorkbench workbench;
	private IStructuredSelection selection; 
	private StyleProfileHelper helper;
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;		
		// Lets the subclasses' container runs show progress in the wizard dialog.
		setNeedsProgressMonitor(true);
	}
	
	protected final IWorkbench getWorkbench() {
		return workbench;
	}

	protected final IStructuredSelection getSelection() {
		return selection;
	}
	
	/**
	 * Created on first use and then reused for the wizard's lifetime.
	 */
	public final StyleProfileHelper getHelper() {
		if(helper == null) {
			helper = new StyleProfileHelper();
		}
		
		return helper;
	}
}
