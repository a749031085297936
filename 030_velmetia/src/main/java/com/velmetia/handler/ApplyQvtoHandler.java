/*
 * Lets the user apply a QVTo script to a UML element picked in the current selection. The handler
 * takes the element from the selection, asks for a .qvto file through a file dialog, and wraps the
 * chosen path and element in an ApplyQvtoInput. It runs that input through the shared
 * OperationExecutor and logs any failure status instead of raising it.
 */
package com.velmetia.handler;

import com.velmetia.logging.StatusLog;
import com.velmetia.operation.ApplyQvtoOperation.ApplyQvtoInput;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Element;

public class ApplyQvtoHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<?> elements = ((IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event)).toList();
		Element element = null;
		// Non-Element entries are skipped, and each later match overwrites the earlier one, so the
		// last Element in the selection is used.
		for (Object candidate : elements) {
			if (candidate instanceof Element) {
				element = (Element)candidate;
			}
		}
		// With no Element selected, the command ends before any dialog opens.
		if (element == null) {
			return null;
		}
		FileDialog dialog = new FileDialog(HandlerUtil.getActiveShell(event), SWT.MULTI);
		dialog.setFilterExtensions(new String[] {
				"*.qvto"
		});
		dialog.setFilterIndex(0);
		dialog.setText("Please select the qvto file you wish to apply on the selected model element");
		dialog.setOverwrite(true);
		// The dialog starts in the workspace root's location on the local file system.
		dialog.setFilterPath(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
		String literal = dialog.open();
		// A null result means the dialog was cancelled, so nothing is executed.
		if (literal == null) {
			return false;
		}
		URI uri = URI.createFileURI(literal);
		ApplyQvtoInput input = new ApplyQvtoInput(uri, element);
		try {
			// The no-op monitor means the run is never cancelled from this side.
			OperationExecutor.getInstance().executeOperation(input, new NullProgressMonitor());
		} catch (OperationException e) {
			// Failures end up only in the status log, and the command still returns null.
			StatusLog.getCurrent().log(e.getStatus());
		}
		return null;
	}
}
