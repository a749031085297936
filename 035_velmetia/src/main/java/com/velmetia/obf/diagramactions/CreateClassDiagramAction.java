/*
 * Opens the class diagram creation wizard for the selected resource as an object contribution
 * action. The workbench supplies the parent shell through setActivePart and the selection through
 * selectionChanged; run reads both fields, so it depends on those calls having come first.
 */
package com.velmetia.obf.diagramactions;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.wizard.ClassDiagramFileCreator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Action delegate that opens the class diagram creation wizard for the
 * selected file.
 */
public class CreateClassDiagramAction implements IObjectActionDelegate
{
	private ISelection selection;
	private Shell shell;

	/**
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
	 *      org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		// Kept as the parent shell for the wizard dialog opened in run.
		shell = targetPart.getSite().getShell();
	}

	/**
	 * Opens the class diagram creation wizard for the selected file.
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action)
	{
		// A null or non-structured selection makes run do nothing.
		if (selection instanceof IStructuredSelection)
		{
			IStructuredSelection selection = (IStructuredSelection) this.selection;
			// The first selected element must be an IFile; its name is used only as an argument of
			// the failure log message.
			IFile modelFile = (IFile) selection.getFirstElement();
			try
			{
				ClassDiagramFileCreator creator = new ClassDiagramFileCreator();
				// The wizard is initialised with the whole structured selection, not just the
				// file.
				creator.init(PlatformUI.getWorkbench(), selection);
				new WizardDialog(shell, creator).open();
			}
			catch (Exception e)
			{
				UmlLabLogger.getInstance().log(Messages.CreateClassdiagramFileAction_0, e,
						new Object[] { modelFile.getName() });
			}
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		this.selection = selection;
	}
}
