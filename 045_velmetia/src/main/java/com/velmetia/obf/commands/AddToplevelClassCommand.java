/*
 * Moves a classifier into the editor's root package and adds a diagram node for it. It then places
 * that node at the given point by building and running a bounds command straight away.
 */
package com.velmetia.obf.commands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;
import com.velmetia.command.SetBoundsCommand;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.uml2.uml.Classifier;

public class AddToplevelClassCommand extends EditorCommand {

	private final Point location;

	private Classifier classifier;

	public AddToplevelClassCommand(DiagramEditor domain, Classifier classifier, Point location) {
		super(Messages.AddToplevelClassCommand_0, domain);
		this.classifier = classifier;
		this.location = location;
	}

	public void execute() {
		// The classifier is added to the top-level package, i.e. the diagram
		// root
		classifier.setPackage(getEditor().getPackage());

		// The node must exist before the bounds command is created, because that command is built
		// for this node.
		DiagramObject node = insertIntoDiagram(classifier);
		
		SetBoundsCommand placeElementCommand = new SetBoundsCommand(node, getEditor());
		placeElementCommand.setLocation(location);
		placeElementCommand.execute();
	}

}
