/*
 * Exports the first UML package found in the current selection through UmlGenModelExporter,
 * passing along a forceWizard flag taken from the command parameter. With an active shell the
 * export runs under the workbench busy cursor and a failure is shown in an error dialog. Without a
 * shell it runs directly, with no monitor or context, and a failure is logged instead.
 */
package com.velmetia.ecore.ui.commands2;

import com.velmetia.ecore.export.UmlGenModelExporter;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.operations.OperationRunner;
import com.velmetia.obf.util.AdapterUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Element;

/**
 * Export the first selected package as an Ecore model.
 */
public class ExportEcoreHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		final Shell shell = HandlerUtil.getActiveShell(event);
		
		String forceWizardParameter = event.getParameter("com.velmetia.ecore.ui.forceWizard");
		// A missing parameter gives false, and so does any value other than "true" in any letter
		// case, as Boolean.parseBoolean works.
		final boolean forceWizard = forceWizardParameter == null ? false : Boolean.parseBoolean(forceWizardParameter);
		
		if (selection instanceof IStructuredSelection) {
			for (Object o : ((IStructuredSelection)selection).toList()) {
				// Items that do not adapt to a UML Element, or that adapt to an element which is
				// not a package, are skipped and the loop moves on to the next item.
				Element umlElement = AdapterUtil.getAdapter(o, Element.class);
				if(umlElement instanceof org.eclipse.uml2.uml.Package){
					final org.eclipse.uml2.uml.Package umlPackage = (org.eclipse.uml2.uml.Package)umlElement;
					if(shell != null){
						try {
							PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
								@Override
								public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
									IAdaptable context = OperationRunner.createAdaptable(null, shell);
									UmlGenModelExporter.exportGenModelForPackage(umlPackage, forceWizard, monitor, context);
								}
							});
						} catch (InvocationTargetException e) {
							String title="Ecore Export";
							String messages = "An error occured while exporting the model to Ecore:\n\n\t";
							// InvocationTargetException wraps whatever the runnable threw, so the
							// wrapped cause is reported when there is one; its toString stands in
							// when the message is null.
							Throwable cause = e.getTargetException() != null ? e.getTargetException() : e;
							messages += cause.getMessage() != null ? cause.getMessage() : cause.toString();
							MessageDialog.openError(shell, title, messages);							
						} catch (InterruptedException e) {
							// Cancelling the busy-cursor run ends the loop, so execute returns
							// null and reports nothing.
							break;
						}
					}
					else{
						// no shell available: export without progress dialog
						try {
							UmlGenModelExporter.exportGenModelForPackage(umlPackage, forceWizard, null, null);
						} catch (Exception e1) {
							StatusLog.getInstance().log(new Status(IStatus.ERROR, "com.velmetia.ecore.ui", "An error occured while exporting the model to Ecore", e1));
						}
					}
					// only the first selected package is exported
					return null;
				}
			}
		}

		return null;
	}
}
