package com.velmetia.obf.commands;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;

/**
 * Command for adding a Parameter to an Operation's
 * &lt;i&gt;ownedParameters&lt;/i&gt;, at a given index or at the end.
 * 
 */
public class AddParameterCommand extends EditorCommand {

	/**
	 * Operation which owns the parameter
	 */
	private final Operation operation;

	private final Parameter parameter;

	/**
	 * -1 means append at the end. A value passed to the four-argument constructor replaces it and
	 * must not be null, because it is unboxed below.
	 */
	private Integer index = -1;

	/**
	 * Creates a new parameter addition command.
	 * 
	 * @param domain Editing domain, in which the operation is to be
	 *            executed
	 * @param operation Operation the parameter to be added to
	 * @param parameter Parameter to be added
	 */
	public AddParameterCommand(DiagramEditor domain, Operation operation, Parameter parameter) {
		super(Messages.AddParameterCommand_0, domain);

		if (operation == null) {
			throw new IllegalArgumentException(Messages.AddParameterCommand_1);
		}
		if (parameter == null) {
			throw new IllegalArgumentException(Messages.AddParameterCommand_2);
		}

		this.operation = operation;
		this.parameter = parameter;
	}

	/**
	 * @param index Index of the parameter in the ownedParameters list.
	 */
	public AddParameterCommand(DiagramEditor domain, Operation operation, Parameter parameter, Integer index) {
		this(domain, operation, parameter);
		this.index = index;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		EList<Parameter> operationParameters = operation.getOwnedParameters();

		if (operationParameters.contains(parameter)) {
			// A parameter already present at a different index is removed so it can be reinserted
			// at the target. With index -1 an existing parameter is always moved to the end.
			// Example: [a, b, c], a at index 2 gives [b, c] then [b, c, a].
			if (this.index != operationParameters.indexOf(parameter)) {
				operationParameters.remove(parameter);
			}
		}
		if (!operationParameters.contains(parameter)) {
			if (this.index > -1) {
				// The index must not exceed the list size after the removal, otherwise add throws
				// IndexOutOfBoundsException.
				operationParameters.add(this.index, parameter);
			} else {
				operationParameters.add(parameter);
			}
		}
	}
}
