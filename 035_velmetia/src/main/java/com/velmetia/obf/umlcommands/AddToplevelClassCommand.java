package com.velmetia.obf.umlcommands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.uml2.uml.Classifier;

/**
 * Adds a classifier to the root package and creates its diagram node.
 */
public class AddToplevelClassCommand extends EditorCommand
{

	private final Point location;
	private Classifier classifier;

	/**
	 * Create a command for adding a new Classifier
	 * @param editingDomain The containing diagram
	 * @param classifier model element of the classifier
	 * @param location location of the new node
	 */
	public AddToplevelClassCommand(DiagramEditor editingDomain,
			Classifier classifier, Point location)
	{
		super(Messages.AddToplevelClassCommand_0, editingDomain);
		this.classifier = classifier;
		this.location = location;
	}

	/**
	 * execute.
	 */
	public void execute()
	{
		// Replaces any previous owning package with the package of the diagram.
		classifier.setPackage(getEditor().getPackage());
		DiagramObject element = insertIntoDiagram(classifier);
		// The node command is executed directly as part of this command's execution.
		SetBoundsCommand command = new SetBoundsCommand(element, getEditor());
		command.setLocation(location);
		command.execute();
	}
}
