/*
 * Deletes one UML element from the model by passing a RemoveRequest for it to the shared
 * TransactionRunner, instead of changing the model directly.
 */
package com.velmetia.obf.delete;

import com.velmetia.command.EditorCommand;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.operations.OperationService;
import com.velmetia.obf.requests.elements.RemoveRequest;
import com.velmetia.obf.transaction.TransactionRunner;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

/**
 * Removes the element from its owner in the Model.
 * 
 */
public class DeleteElementCommand extends EditorCommand {

	private final Element element;

	public DeleteElementCommand(DiagramEditor editor, Element element, String labelSuffix) {
		super(EditorMessages.DeleteElementCommand_0 + labelSuffix, editor);
		this.element = element;
	}

	@Override
	public void execute() {
		// A null element makes execute do nothing.
		if (element != null) {
			try {
				// The runner's checked OperationException is rethrown unchecked, because execute
				// declares no exceptions.
				TransactionRunner.getInstance().execute(new RemoveRequest(false, new EObject[] { element }));
			} catch (OperationService.OperationException e1) {
				throw new RuntimeException(e1);
			}
		}
	}
}
