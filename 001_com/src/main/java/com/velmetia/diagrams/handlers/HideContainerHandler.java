/*
 * Overrides only the hide command built by HideElementHandler; selecting and executing stay in
 * that class. For the first selected ClassDiagram model whose connection label has a source or
 * target operation that is not itself selected, it returns a visibility command for that one
 * operation, checking the source before the target. It returns null when no selected model
 * qualifies.
 */
package com.velmetia.diagrams.handlers;

import java.util.List;

import org.eclipse.gef.commands.Command;

import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.editor.DiagramEditor;

/**
 * Hides the container of a selected connection end that is not selected itself.
 * 
 */
public class HideContainerHandler extends HideElementHandler {

	@Override
	protected Command createHideCommand(DiagramEditor editor, List<? extends DiagramObject> selectedModels) {
		// Returning from inside the loop hides at most one element per call; for example,
		// selecting two qualifying models hides only the first one's unselected end.
		for (DiagramObject diagramElement : selectedModels) {
			if (diagramElement instanceof ClassDiagram) {
				AssociationEnd endpoints = ((ClassDiagram) diagramElement).getConnectionLabel();
				OperationNode source = endpoints.getSourceOperation();
				if (source != null && !selectedModels.contains(source)) {
					return new SetVisibilityCommand(editor, source, true);
				}

				OperationNode target = endpoints.getTargetOperation();
				if (target != null && !selectedModels.contains(target)) {
					return new SetVisibilityCommand(editor, target, true);
				}
			}
		}

		return null;
	}

}
