/*
 * Builds a ClassDiagramFileCreator wizard, initializes it with the workbench and the current
 * selection, and shows it in a WizardDialog parented on the active shell.
 */
package com.velmetia.editor.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

import com.velmetia.obf.wizard.ClassDiagramFileCreator;

/**
 * Opens the class diagram wizard in a blocking dialog for the current selection.
 */
public class OpenWizardHandler extends AbstractHandler implements IHandler {
        @Override
        public Object execute(ExecutionEvent event) throws ExecutionException {
                Shell shell = HandlerUtil.getActiveShell(event);
                ISelection selection = HandlerUtil.getCurrentSelection(event);

                ClassDiagramFileCreator wizard = new ClassDiagramFileCreator();
                IWorkbench workbench = PlatformUI.getWorkbench();
                // The cast requires a structured selection; any other selection type throws
                // ClassCastException here.
                wizard.init(workbench, (IStructuredSelection) selection);

                WizardDialog dialog = new WizardDialog(shell, wizard);
                // With blocking on, open() runs its own event loop until the dialog closes, so
                // execute returns only after the wizard is finished or cancelled.
                dialog.setBlockOnOpen(true);
                dialog.open();

                // The dialog's return code is ignored; null is returned either way.
                return null;
        }
}
