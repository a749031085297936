/*
 * Renames one selected UML named element. run queues an input dialog on the modal shell's display
 * thread. The dialog rejects the current name and names the owning namespace already holds, and a
 * background job applies a confirmed new name through TransactionUtils. The enabled state is
 * recomputed after each selection change and each setActiveTarget call.
 */
package com.velmetia.umllab.ui.actions;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.workbench.UmlLabPlugin;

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

public class RenameElementAction extends
        AbstractActionDelegate {
    @Override
    public void run(IAction action) {
        // Only the first element of the stored selection is used; if it is not a NamedElement, run
        // does nothing.
        Object toRename = getStructuredSelection().getFirstElement();
        if (toRename instanceof NamedElement) {
            final NamedElement element = (NamedElement) toRename;
            final Shell shell = UmlLabPlugin.getModalShell();
            // asyncExec queues the dialog on the shell's UI thread, so run returns before the user
            // answers.
            shell.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    final String newName = askNewName(shell,
                            element);
                    // Null means the dialog was cancelled, and an equal name needs no change, so
                    // neither case schedules a job.
                    if (newName != null && !newName.equals(element.getName())) {
                        BundleJob rename = new BundleJob(UmlLabPlugin.getInstance(),
                                "Set name") { //$NON-NLS-1$
                            @Override
                            protected IStatus run(IProgressMonitor monitor) {
                                // The name is set inside the job, off the UI thread, through
                                // TransactionUtils with the label Set name.
                                TransactionUtils.executeRunnable(new Runnable() {
                                    public void run() {
                                        element.setName(newName);
                                    }
                                }, "Set name"); //$NON-NLS-1$
                                return Status.OK_STATUS;
                            }
                        };
                        rename.schedule();

                    }
                }
            });
        }
    }
    private String askNewName(Shell shell, final NamedElement element) {
        final String currentName = element.getName();
        Namespace container;

        // Duplicate checks use the owner only when it is a Namespace; with any other owner, only
        // the same-name rule applies.
        EObject eContainer = element.eContainer();
        if (eContainer instanceof Namespace) {
            container = (Namespace) eContainer;
        } else {
            container = null;
        }
        final Namespace namespace = container;
        IInputValidator nameValidator = new IInputValidator() {
            public String isValid(String newText) {
                // Example: with current name Order, typing Order gives the first message; typing
                // Customer gives the second if the namespace already has a member named Customer.
                if (newText.equals(currentName)) {
                    return "Name must be different"; //$NON-NLS-1$
                }
                if (namespace != null && namespace.getMember(newText) != null) {
                    return "Name already exists in namespace"; //$NON-NLS-1$
                }
                // A null result marks the text valid, so the dialog lets OK close it.
                return null;
            }
        };
        InputDialog renameDialog = new InputDialog(
                shell, "Rename UML Model Element", "New name:", //$NON-NLS-1$ //$NON-NLS-2$
                currentName, nameValidator);
        // With blocking on, open returns only after the dialog closes, so getValue then holds the
        // confirmed text.
        renameDialog.setBlockOnOpen(true);
        if (renameDialog.open() == Window.OK) {
            return renameDialog.getValue();
        } else {
            return null;
        }
    }
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);
        updateEnabledState();
    }
    private void updateEnabledState() {
        // getAction stays null until the framework has passed in an action, so no state is changed
        // before that.
        IAction action = getAction();
        if (action != null) {
            // Enabled only for exactly one selected element that is a NamedElement and passes
            // isAcceptable.
            action.setEnabled(getStructuredSelection().size() == 1
                    && !getFilteredStructuredSelection(true).isEmpty() &&
                    getStructuredSelection().getFirstElement() instanceof NamedElement);
        }
    }
    @Override
    protected void setActiveTarget(Object part) {
        super.setActiveTarget(part);
        // This runs only through init and setActiveEditor, because the base setActivePart bypasses
        // setActiveTarget.
        updateEnabledState();
    }
    @Override
    protected boolean isAcceptable(Object element) {
        return element instanceof NamedElement;
    }
}
