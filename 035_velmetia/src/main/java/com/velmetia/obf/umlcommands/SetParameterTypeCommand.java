package com.velmetia.obf.umlcommands;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Type;

/**
 * Set a new type of a parameter.
 */
public class SetParameterTypeCommand extends EditorCommand
{

	private final Parameter parameter;
	private final Type type;

	/**
	 * Creates a new command.
	 * 
	 * @param context the uml resolving context
	 * @param parameter the parameter to set the type for
	 * @param type the new type of the parameter
	 */
	public SetParameterTypeCommand(DiagramEditor context, Parameter parameter,
			Type type)
	{
		super(Messages.SetParameterTypeCommand_0, context);
		// Both arguments are required, so execute can use them without checks.
		if (parameter == null)
		{
			throw new IllegalArgumentException(Messages.SetParameterTypeCommand_1);
		}
		if (type == null)
		{
			throw new IllegalArgumentException(Messages.SetParameterTypeCommand_2);
		}
		this.parameter = parameter;
		this.type = type;
	}

	/**
	 * @see org.eclipse.emf.common.command.Command#execute()
	 */
	public void execute()
	{
		// Overwrites any previous type of the parameter.
		parameter.setType(type);
	}
}
