/*
 * Creates a UML dependency from the source's model element to the target's, inserts it into the
 * diagram, then runs the anchor commands on its edge.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class CreateDependencyCommand extends LinkCommand<Dependency> {
	public CreateDependencyCommand(DiagramEditor editor) {
		super(EditorMessages.CreateDependencyCommand_0, editor, ElementKind.DEPENDENCY);
	}

	@Override
	public void doExecute() {
		// Both ends' model elements must be NamedElements, or the casts fail.
		Dependency dependency = ((NamedElement)getSource().getModelElement()).createDependency((NamedElement) getTarget().getModelElement());
		setResult(dependency);
		// The result must be set and inserted first, because executeCompanionCommands finds the
		// edge through getElement.
		insertIntoDiagram(dependency);
		executeCompanionCommands();
	}
}
