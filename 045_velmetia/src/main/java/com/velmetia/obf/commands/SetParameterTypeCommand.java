package com.velmetia.obf.commands;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;

import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Type;

/**
 * Command for setting the type of a parameter.
 *
 */
public class SetParameterTypeCommand extends EditorCommand {

	private final Parameter parameter;

	private final Type type;

	/**
	 * This constructor creates a command for setting the type of a
	 * parameter of an operation.
	 * 
	 * @param domain Editing domain, in which the operation is to be executed
	 * @param parameter An existing Parameter of an Operation
	 * @param type An existing Class or Data Type that is to be the new type of the parameter
	 */
	public SetParameterTypeCommand(DiagramEditor domain, Parameter parameter, Type type) {
		// Null parameter or type is rejected here, so execute never sees either as null.
		super(Messages.SetParameterTypeCommand_0, domain);

		if (parameter == null) {
			throw new IllegalArgumentException(Messages.SetParameterTypeCommand_1);
		}
		if (type == null) {
			throw new IllegalArgumentException(Messages.SetParameterTypeCommand_2);
		}

		this.parameter = parameter;
		this.type = type;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// Replaces whatever type the parameter had; this command keeps no copy of the old type.
		this.parameter.setType(this.type);
	}
}
