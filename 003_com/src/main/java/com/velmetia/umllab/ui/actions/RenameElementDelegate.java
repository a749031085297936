/*
 * Renames a single selected UML named element. The action is enabled only when the structured
 * selection holds exactly one NamedElement. run posts a name prompt to the display of the modal
 * dialog shell, and a changed name is set inside a transaction by a background job.
 */
package com.velmetia.umllab.ui.actions;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.emf.util.BundleJob;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

public class RenameElementDelegate
		extends AbstractActionDelegate {

	public RenameElementDelegate() {
		super();
	}

	@Override
	public void run(IAction action) {
		Object selected = getStructuredSelection().getFirstElement();
		if (selected instanceof NamedElement) {
			final NamedElement element = (NamedElement)selected;
			final Shell shell = UmlLabPlugin.getModalShell();
			// asyncExec lets run return before the dialog opens, so the dialog blocks only inside
			// the posted runnable.
			shell.getDisplay().asyncExec(
				new Runnable() {
					public void run() {
						final String newName = promptForName(shell, element);
						// Null means the dialog was cancelled; an unchanged name is also skipped,
						// so no job is scheduled.
						if ((newName != null) && !newName.equals(element.getName())) {
							final String name = "Set name";
							new BundleJob(com.velmetia.obf.workbench.UmlLabPlugin.getInstance(), name) {
								@Override
								protected IStatus run(IProgressMonitor monitor) {
									TransactionUtils.executeRunnable(
										new Runnable() {
											public void run() {
												element.setName(newName);
											}
										},
										name);

									return Status.OK_STATUS;
								}
							}.schedule();
						}
					}
				});
		}
	}

	private String promptForName(Shell shell, final NamedElement element) {
		final String name = element.getName();
		EObject container = element.eContainer();
		final Namespace namespace = (container instanceof Namespace)
			? (Namespace)container
			: null;
		
		IInputValidator validator = new IInputValidator() {
			
			// A returned message keeps the dialog's OK disabled. Renaming Order to Customer where
			// the namespace already has a member Customer returns the second message.
			public String isValid(String newValue) {
				if (name != null && name.equals(newValue)) {
					return "Name must be different";
				}
				
				if (namespace != null && namespace.getMember(newValue) != null) {
					return "Name already exists in namespace";
				}
				return null;
			}
		};
		
		InputDialog result = new InputDialog(shell, "Rename UML Model Element", "New name:", element.getName(), validator);
		
		result.setBlockOnOpen(true);
		
		return (result.open() == Window.OK)
			? result.getValue()
			: null;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		checkEnablement();
	}

	private void checkEnablement() {
		IAction action = getAction();
		if (action != null) {
			// Requires exactly one element that passes isAcceptable. A single element that is not
			// a NamedElement filters down to an empty selection, so the action is disabled.
			action.setEnabled(
					(getStructuredSelection() != null) && (getStructuredSelection().size() == 1) && !getFilteredStructuredSelection(true).isEmpty() && (getStructuredSelection().getFirstElement() instanceof NamedElement));
		}
	}

	@Override
	protected void setActiveTarget(Object target) {
		super.setActiveTarget(target);
		// Rechecks enablement on init, setActiveEditor and dispose; the inherited setActivePart
		// assigns the field directly and does not reach here.
		checkEnablement();
	}

	@Override
	protected boolean isAcceptable(Object element) {
		return element instanceof NamedElement;
	}
}
