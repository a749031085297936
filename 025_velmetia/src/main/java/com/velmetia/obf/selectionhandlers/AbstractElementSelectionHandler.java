package com.velmetia.obf.selectionhandlers;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.handlers.AbstractDiagramHandler;
import com.velmetia.editor.DiagramEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;

/**
 * Base for handlers that act on the diagram elements selected in the active diagram editor.
 */
public abstract class AbstractElementSelectionHandler extends AbstractDiagramHandler {

	@Override
	public void executeOnEditor(ExecutionEvent event, DiagramEditor editor) {
		handleSelection(event, editor);
	}

	/**
	 * Acts on the selection of the given editor; the base does nothing, subclasses add their work.
	 */
	public void handleSelection(ExecutionEvent event, DiagramEditor diagramEditor) {
		// DO NOTHING
	}

	/**
	 * @return the selected diagram elements, in selection order; other selected models are dropped
	 */
	protected List<DiagramElement> getSelectedElements(ExecutionEvent event) {
		List<DiagramElement> result = new ArrayList<DiagramElement>();
		for (DiagramObject model : getSelectedModels(event)) {
			if (model instanceof DiagramElement)
				result.add((DiagramElement) model);
		}
		return result;
	}
}
