package com.velmetia.obf.umlcommands;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;

/**
 * Add a parameter to an operation, either appended or at a specific index.
 */
public class AddParameterCommand extends EditorCommand
{

	private final Operation operation;
	private final Parameter parameter;
	/**
	 * -1 means append; any value above -1 is an insert position.
	 */
	private Integer index = -1;

	/**
	 * Creates a command for adding a parameter to an operation.
	 * @param context the uml editing context
	 * @param operation the operation to add the parameter to
	 * @param parameter the parameter to add
	 */
	public AddParameterCommand(DiagramEditor context, Operation operation,
			Parameter parameter)
	{
		super(Messages.AddParameterCommand_0, context);
		if (operation == null)
		{
			throw new IllegalArgumentException(Messages.AddParameterCommand_1);
		}
		if (parameter == null)
		{
			throw new IllegalArgumentException(Messages.AddParameterCommand_2);
		}
		this.operation = operation;
		this.parameter = parameter;
	}

	/**
	 * Creates a command for adding a parameter to an operation at a specific
	 * index. An already contained parameter is moved to that index.
	 * @param diagram the context
	 * @param operation the operation to add the parameter to
	 * @param parameter the parameter to add
	 * @param index adds the parameter at a specific index
	 */
	public AddParameterCommand(DiagramEditor diagram, Operation operation,
			Parameter parameter, Integer index)
	{
		// If index is -1 then it appends like above
		this(diagram, operation, parameter);
		// Set after the chained constructor, so the null checks have already run.
		this.index = index;
	}

	/**
	 * @see org.eclipse.emf.common.command.Command#execute()
	 */
	public void execute()
	{
		EList operationParameters = operation.getOwnedParameters();
		// A contained parameter at a different position is removed first and inserted again below.
		// With [a, b, c], parameter a and index 2, a is removed to give [b, c] and inserted at 2
		// to give [b, c, a]. With index -1, a contained parameter is moved to the end.
		if ((operationParameters.contains(parameter))
				&& (index.intValue() != operationParameters
						.indexOf(parameter)))
		{
			operationParameters.remove(parameter);
		}
		// A parameter already at the requested index is still contained here and stays unchanged.
		if (!operationParameters.contains(parameter))
		{
			if (index.intValue() > -1)
			{
				operationParameters.add(index.intValue(), parameter);
			}
			else
			{
				operationParameters.add(parameter);
			}
		}
	}

}
