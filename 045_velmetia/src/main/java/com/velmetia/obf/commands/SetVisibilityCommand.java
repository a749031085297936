package com.velmetia.obf.commands;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * Command for setting the visibility of a named element.
 *
 */
public class SetVisibilityCommand extends EditorCommand {

	private VisibilityKind visibility;

	private NamedElement element;

	/**
	 * @param domain Editing domain, in which the operation is to be
	 *            executed
	 * @param element Element that is assigned the new visibility
	 * @param visibility The new visibility
	 */
	public SetVisibilityCommand(DiagramEditor domain, NamedElement element, VisibilityKind visibility) {
		// Null element or visibility is rejected here, so execute never sees either as null.
		super(Messages.SetVisibilityCommand_0, domain);

		if (element == null) {
			throw new IllegalArgumentException(Messages.SetVisibilityCommand_1);
		}
		if (visibility == null) {
			throw new IllegalArgumentException(Messages.SetVisibilityCommand_2);
		}

		this.element = element;
		this.visibility = visibility;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// Replaces the element's previous visibility; this command keeps no copy of it.
		this.element.setVisibility(this.visibility);
	}
}
