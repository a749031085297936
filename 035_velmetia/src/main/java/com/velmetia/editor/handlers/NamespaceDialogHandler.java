package com.velmetia.editor.handlers;

import com.velmetia.obf.association.ElementImportSelection;
import com.velmetia.umllab.operation.OperationExecutor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Namespace;

/**
 * This command handler allows the user to add element imports and package
 * imports from the same dialog.
 */
public class NamespaceDialogHandler extends AbstractHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		Namespace namespace = getSelectedNamespace(event);
		// If the selection holds no Namespace, no dialog opens and the command quietly does
		// nothing.
		if (namespace != null) {
			ElementImportSelection dialog = new ElementImportSelection(
					namespace, shell);
			if (dialog.open() == Window.OK) {
				try {
					dialog.execute();
				} catch (OperationExecutor.OperationException e) {
					// Command failures reach the framework as ExecutionException with the original
					// message and cause.
					throw new ExecutionException(e.getMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Get the namespace that is currently selected.
	 * 
	 * @param event
	 *            the event contains the current selection.
	 * @return the selected namespace, or <code>null</code> if the current
	 *         selection is not a Namespace.
	 */
	protected Namespace getSelectedNamespace(ExecutionEvent event) {
		Namespace result = null;
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		// Only the first selected object is considered. An empty selection gives a null first
		// element and therefore a null result.
		if (selection instanceof StructuredSelection) {
			StructuredSelection structuredSelection = (StructuredSelection) selection;
			Object selectedElement = structuredSelection.getFirstElement();
			// An IAdaptable selection is resolved only through its Element adapter, so the direct
			// Namespace branch below is reached only for objects that are not IAdaptable.
			if (selectedElement instanceof IAdaptable) {
				IAdaptable adaptableObject = (IAdaptable) selectedElement;
				Object adapted = adaptableObject.getAdapter(Element.class);
				if (adapted instanceof Namespace) {
					result = (Namespace) adapted;
				}
			} else if (selectedElement instanceof Namespace) {
				result = (Namespace) selectedElement;
			}
		}
		return result;
	}

}
