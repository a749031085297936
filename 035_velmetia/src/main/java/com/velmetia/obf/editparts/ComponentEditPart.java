/*
 * Draws a classifier as a component figure and gives its delete command a component-specific
 * label.
 */
package com.velmetia.obf.editparts;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

import com.velmetia.diagrams.classdiagram.figures.ComponentFigure;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.diagrams.classifier.Activity;

public class ComponentEditPart extends ClassifierEditPart {
	public Activity getComponent() {
		return (Activity) getModel();
	}

	@Override
	public Command createDeleteCommand(GroupRequest request) {
		Command command = super.createDeleteCommand(request);
		// The superclass returns null when no UML element backs the part, so the label is set only
		// on a real command.
		if (command != null) {
			command.setLabel(Messages.DeleteComponentCommand_0);
		}
		return command;
	}

	@Override
	protected BaseNodeFigure createMainFigure() {
		return new ComponentFigure(this);
	}
}
