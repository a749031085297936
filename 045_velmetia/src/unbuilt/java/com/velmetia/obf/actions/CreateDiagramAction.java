/*
 * A workbench object-action delegate that opens the class diagram creation wizard for the current
 * selection. The workbench passes in state through setActivePart and selectionChanged, which store
 * the shell and the selection. run uses both of them, so it needs a structured selection to have
 * arrived first and does nothing otherwise.
 */
package com.velmetia.obf.actions;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.wizard.ClassDiagramFileCreator;
import com.velmetia.logging.UmlLabLogger;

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
 * Manages the context-sensitive menu choice for creating class diagrams.
 *
 */
public class CreateDiagramAction implements IObjectActionDelegate {

	private ISelection selection;

	private Shell shell;

	/**
	 * Constructor for CreateDiagramAction.
	 */
	public CreateDiagramAction() {
		super();
	}

	/**
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(IAction,
	 *      IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// The shell is kept as the parent of the wizard dialog that run opens.
		shell = targetPart.getSite().getShell();
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection modelSelection = (IStructuredSelection) this.selection;
			// The first selected element is cast to a file. Its name is used only in the log entry
			// if opening the wizard fails.
			final IFile file = (IFile) modelSelection.getFirstElement();
			try {
				ClassDiagramFileCreator wizard = new ClassDiagramFileCreator();
				// The wizard receives the whole selection, not only this first element.
				wizard.init(PlatformUI.getWorkbench(), modelSelection);
				WizardDialog dialog = new WizardDialog(shell, wizard);
				dialog.open();
			} catch (final Exception exception) {
				UmlLabLogger.getInstance().log(Messages.CreateClassdiagramFileAction_0, exception, new Object[]{file.getName()});
			}
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction,
	 *      ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}
}
