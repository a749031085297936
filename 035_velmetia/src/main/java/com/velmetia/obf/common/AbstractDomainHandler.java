package com.velmetia.obf.common;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

import com.velmetia.diagrams.handlers.AbstractDiagramHandler;
import com.velmetia.editor.DiagramEditor;

/**
 * Base of the refactoring handlers of the class diagram: they run on the active diagram editor
 * and on the models of the selected edit parts. Nothing is done when no diagram editor is active.
 */
public abstract class AbstractDomainHandler extends AbstractDiagramHandler {

	public abstract void onRefactor(ExecutionEvent event, DiagramEditor refactoringDomain) throws ExecutionException;

	@Override
	public void executeOnEditor(ExecutionEvent event, DiagramEditor editor) throws ExecutionException {
		if (editor != null) {
			onRefactor(event, editor);
		}
	}

	/**
	 * The models of the selected edit parts, in selection order.
	 */
	@SuppressWarnings("unchecked")
	protected <T> List<T> getSelectedItems(ExecutionEvent event) {
		return (List<T>) (List<?>) getSelectedModels(event);
	}
}
