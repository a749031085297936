/*
 * Renames a UML element that is reached either directly or through the element mapped to a diagram
 * object.
 */
package com.velmetia.diagrams.commands;

import com.velmetia.command.EditorCommand;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Each constructor sets exactly one target: either a UML NamedElement directly, or a DiagramObject
 * whose element is looked up through the mapper.
 */
public class SetNameCommand extends EditorCommand {

	private String name;
	private final DiagramObject target;
	private final NamedElement namedElement;

	public SetNameCommand(DiagramEditor editor, DiagramObject target, String name) {
		super(EditorMessages.SetNameCommand_0, editor);
		this.target = target;
		this.namedElement = null;
		this.name = name;
	}

	public SetNameCommand(DiagramEditor editor, NamedElement element, String name) {
		super(EditorMessages.SetNameCommand_0, editor);
		this.target = null;
		this.namedElement = element;
		this.name = name;
	}

	@Override
	public void execute() {
		// The directly given element wins; the diagram object is consulted only when no element
		// was given.
		if (namedElement != null) {
			namedElement.setName(name);
		} else if (target != null) {
			// The lookup result may be absent or of another type; in either case the name is left
			// unchanged.
			EObject owner = (EObject) getContext().getEObject(target);
			if (owner != null && owner instanceof NamedElement) {
				((NamedElement) owner).setName(name);
			}
		} else {
			// With neither target set, nothing is renamed and a new NullPointerException is logged
			// rather than thrown, so execution ends normally.
			UmlLabLogger.getInstance().log(EditorMessages.SetNameCommand_2, new NullPointerException(), new Object[0]);
		}
	}

}
