/*
 * Adds a shape node labelled "Label" to the editor's resolved diagram and sizes it to the
 * command's constraint through a SetBoundsCommand.
 */
package com.velmetia.editor.commands;

import com.velmetia.diagrams.shapes.Labeled;
import com.velmetia.diagrams.shapes.ShapesFactory;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.editor.DiagramEditor;

public class CreateRectangleCommand extends ElementCommand<Labeled> {
	public CreateRectangleCommand(DiagramEditor editor) {
		super("Create Rectangle", editor);
	}

	@Override
	public void doExecute() {
		final Labeled node = ShapesFactory.eINSTANCE.createLabeled();
		node.setLabel("Label");
		// The node joins the diagram before its bounds are set. No result is recorded, so execute
		// sends onPending but never onCompleted.
		getEditor().getResolvedDiagram().getNodes().add(node);
		SetBoundsCommand setBoundsCommand = new SetBoundsCommand(node, getEditor());
		setBoundsCommand.setBounds(getConstraint());
		setBoundsCommand.execute();
	}
}
