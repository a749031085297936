/*
 * Runs a ResetAppearance operation on the models of the selected edit parts through the shared
 * OperationExecutor, adds the editor's operation context when it has one, then refreshes the
 * editor. Operation failures are rethrown as ExecutionException.
 */
package com.velmetia.diagrams.handlers;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.commands.ResetAppearance;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.OperationExecutor;

/**
 * Executes a reset appearance operation on the selected elements.
 * 
 */
public class ProcessSelectionHandler extends AbstractDiagramHandler {

	@Override
	public void executeOnEditor(ExecutionEvent event, DiagramEditor editor)
			throws ExecutionException {
		// An active diagram editor is required, since editor is dereferenced below; an empty
		// selection is passed on unchanged.
		List<DiagramObject> selectedModels = this.getSelectedModels(event);
		ResetAppearance.Parameters parameters = new ResetAppearance.Parameters(selectedModels);
		// The cast depends on the executor creating a ResetAppearance for ResetAppearance
		// parameters.
		ResetAppearance command = (ResetAppearance) OperationExecutor.getInstance().createOperation(
				parameters);
		if (editor.getOperationContext() != null) {
			command.addContext(editor.getOperationContext());
		}
		try {
			OperationExecutor.getInstance().runOperation(command, null, null);
			// The reset runs outside the editor's command stack, whose commands refresh the editor.
			editor.refresh();
		} catch (OperationExecutor.OperationException e) {
			// The original operation exception is kept as the cause.
			throw new ExecutionException(e.getMessage(), e);
		}
	}
}
