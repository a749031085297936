package com.velmetia.obf.gefcommands;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Type;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.editor.DiagramEditor;

/**
 * Ends the replacement of a classifier by one of another kind in the editor's diagram: the views
 * that the editor's mapper holds for a classifier that left the model (the replaced one) leave the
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
		DiagramMapper mapper = editor.getLayout();
		for (Map.Entry<Object, List<DiagramObject>> views : mapper.getVisualsByElement().entrySet()) {
			if (views.getKey() instanceof Classifier && ((EObject) views.getKey()).eResource() == null) {
				for (DiagramObject view : views.getValue()) {
					mapper.removeVisual(view);
				}
			}
		}
	}

	@Override
	public boolean canUndo() {
		// the replacement is undone with the operation that made it
		return false;
	}
}
