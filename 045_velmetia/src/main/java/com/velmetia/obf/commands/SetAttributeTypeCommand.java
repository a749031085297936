package com.velmetia.obf.commands;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;

import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

/**
 * Command for setting the type of an attribute.
 *
 */
public class SetAttributeTypeCommand extends EditorCommand {

	private final Property attribute;

	private final Type type;

	/**
	 * This constructor creates a command for setting the type of an attribute 
	 * 
	 * @param domain Editing domain, in which the operation is to be executed
	 * @param attribute An existing attribute of a Class
	 * @param type An existing Class or Data Type that is to be the new type of the attribute
	 */
	public SetAttributeTypeCommand(DiagramEditor domain, Property attribute, Type type) {
		// Null attribute or type is rejected here, so execute never sees either as null.
		super(Messages.SetAttributeTypeCommand_0, domain);

		if (attribute == null) {
			throw new IllegalArgumentException(Messages.SetAttributeTypeCommand_1);
		}
		if (type == null) {
			throw new IllegalArgumentException(Messages.SetAttributeTypeCommand_2);
		}

		this.attribute = attribute;
		this.type = type;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// Replaces whatever type the attribute had; this command keeps no copy of the old type.
		attribute.setType(this.type);
	}
}
