package com.velmetia.diagrams.handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;

/**
 * Base class for handlers that perform actions on the active diagram editor 
 */
public abstract class AbstractDiagramHandler extends AbstractHandler {

	/**
	 * Template method to be overridden by concrete subclasses to implement their action
	 * 
	 * @param event
	 * @param editor
	 * @throws ExecutionException
	 */
	public abstract void executeOnEditor(ExecutionEvent event, DiagramEditor editor) throws ExecutionException;

	/**
	 * 
	 * @param event
	 * @return an empty list if no valid selection is found or the list of models in the selection
	 */
	protected List<DiagramObject> getSelectedModels(ExecutionEvent event) {
		// Every selected edit part's model is cast to DiagramObject, so the selection must
		// contain only parts with such models.
		List<EditPart> selectedEditParts = getSelectedEditParts(event);
		// The empty list is immutable; callers must not add to it.
		if (selectedEditParts.isEmpty()) {
			return Collections.emptyList();
		}

		List<DiagramObject> result = new ArrayList<DiagramObject>();
		for (EditPart editPart : selectedEditParts) {
			DiagramObject diagramElement = (DiagramObject) editPart.getModel();
			result.add(diagramElement);
		}
		return result;
	}

	/**
	 * 
	 * @param event
	 * @return an empty list if none of the selected elements in the event can be transformed into an EditPart or every
	 *         EditPart in the selection
	 */
	protected List<EditPart> getSelectedEditParts(ExecutionEvent event) {
		// Entries that are not EditParts are dropped silently and the selection order is kept. A
		// selection that is not structured gives an immutable empty list.
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			List<EditPart> selectedEditParts = new ArrayList<EditPart>();
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			for (Object selectedElement : structuredSelection) {
				if (selectedElement instanceof EditPart) {
					selectedEditParts.add((EditPart) selectedElement);
				}
			}
			return selectedEditParts;
		}
		return Collections.emptyList();
	}

	/**
	 * Main method of implementing the {@link AbstractHandler}; if a UML Lab Diagram Editor is active, it delegates to a
	 * template method for this type of action.
	 * 
	 * @see AbstractHandler
	 */
	public final Object execute(ExecutionEvent event) throws ExecutionException {
		// This method is final, so subclasses always come through here. When the active editor is
		// not a DiagramEditor, executeOnEditor gets null, and every override must handle a null
		// editor. The return value is always null.
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor instanceof DiagramEditor) {
			executeOnEditor(event, (DiagramEditor) editor);
		} else {
			// no diagram editor is active, the subclass handles the missing editor
			executeOnEditor(event, null);
		}
		return null;
	}

}
