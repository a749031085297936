package com.velmetia.diagrams.commands;

import com.velmetia.diagrams.ChildModel;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.logging.Logger;
import com.velmetia.diagrams.editpart.Messages;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Each constructor sets exactly one target: either a UML NamedElement directly, or a ChildModel
 * whose element is looked up through the mapper.
 */
public class SetNameCommand extends EditorCommand {

	private String name;
	private final ChildModel target;
	private final NamedElement namedElement;

	public SetNameCommand(DiagramEditor editor, ChildModel target, String name) {
		super(Messages.SetNameCommand_0, editor);
		this.target = target;
		this.namedElement = null;
		this.name = name;
	}

	public SetNameCommand(DiagramEditor editor, NamedElement element, String name) {
		super(Messages.SetNameCommand_0, editor);
		this.target = null;
		this.namedElement = element;
		this.name = name;
	}

	@Override
	public void execute() {
		// A direct element wins; a mapped owner that is missing or not a NamedElement is left
		// unchanged.
		if (namedElement != null) {
			namedElement.setName(name);
		} else if (target != null) {
			EObject owner = (EObject) getMapper().getEObject(target);
			if (owner != null && owner instanceof NamedElement) {
				((NamedElement) owner).setName(name);
			}
		} else {
			// With neither target nothing is renamed, and the case is only logged.
			Logger.getLogger().log(Messages.SetNameCommand_2, new NullPointerException(), new Object[0]);
		}
	}

}
