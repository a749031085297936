package com.velmetia.editor.commands;

import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Usage;

public class CreateUsageCommand extends LinkCommand<Usage> {
	public CreateUsageCommand(DiagramEditor editor) {
		super(EditorMessages.CreateUsageCommand_0, editor, ElementKind.USAGE);
	}

	@Override
	public void doExecute() {
		// Both ends must hold NamedElements. The source becomes the client and the target the
		// supplier.
		Usage usage = ((NamedElement)getSource().getModelElement()).createUsage((NamedElement) getTarget().getModelElement());
		setResult(usage);
		insertIntoDiagram(usage);
		// Anchors run after insertion, because they need the edge.
		executeCompanionCommands();
	}
}
