package com.velmetia.obf.gefcommands;

import java.util.ArrayList;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.uml2.uml.Type;

import com.velmetia.diagrams.DiagramNode;
import com.velmetia.editor.DiagramEditor;

/**
 * Ends the replacement of a classifier by one of another kind in the editor's diagram: the views
 * of the replaced classifier, which shows no model element any more (it was destroyed), leave the
 * diagram, where the new classifier's view stands in their place.
 */
public class ReplaceClassifierCommand extends Command {

	private final DiagramEditor editor;

	public ReplaceClassifierCommand(DiagramEditor editor, Type classifier) {
		super("Replace " + classifier.getName());
		this.editor = editor;
	}

	@Override
	public void execute() {
		for (DiagramNode node : new ArrayList<DiagramNode>(editor.getResolvedDiagram().getNodes())) {
			EObject element = node.getModelElement();
			if (element == null || element.eResource() == null) {
				editor.getLayout().removeVisual(node);
			}
		}
	}

	@Override
	public boolean canUndo() {
		// the replacement is undone with the operation that made it
		return false;
	}
}
