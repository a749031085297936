package com.velmetia.diagrams.handlers;

import java.util.List;

import org.eclipse.gef.commands.Command;

import com.velmetia.diagrams.ConnectionEnd;
import com.velmetia.diagrams.ConnectionEndpoints;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.LinkedElement;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.editor.DiagramEditor;

/**
 * Hides the container of a selected connection end that is not selected itself.
 * 
 */
public class HideContainerHandler extends HideElementHandler {

	@Override
	protected Command createHideCommand(DiagramEditor editor, List<? extends DiagramElement> selectedModels) {
		// Only the first linked element with an unselected end produces a command, and it hides
		// only that end, checking the source before the target. Returns null when no such end
		// exists.
		for (DiagramElement diagramElement : selectedModels) {
			if (diagramElement instanceof LinkedElement) {
				ConnectionEndpoints endpoints = ((LinkedElement) diagramElement).getEndpoints();
				ConnectionEnd source = endpoints.getSource();
				if (source != null && !selectedModels.contains(source)) {
					return new SetVisibilityCommand(editor, source, true);
				}

				ConnectionEnd target = endpoints.getTarget();
				if (target != null && !selectedModels.contains(target)) {
					return new SetVisibilityCommand(editor, target, true);
				}
			}
		}

		return null;
	}

}
