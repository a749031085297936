package com.velmetia.obf.umlcommands;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editparts.OperationEditPart;
import com.velmetia.obf.editparts.ParameterEditPart;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;

/**
 * The command for Parameter re-ordering.
 */
public class MoveParameterCommand extends EditorCommand
{
	private OperationEditPart operationEditPart;
	private ParameterEditPart targetEditPart;
	private ParameterEditPart parameterEditPart;

	/**
	 * Set all necessary parameters
	 * @param context The uml resolving context
	 * @param operationEditPart The Operation whose parameter will be moved
	 * @param parameterEditPart The Parameter to move
	 * @param targetEditPart The Parameter before which to move. If
	 *        <code>null</code>, then the parameter will be moved to the end
	 */
	public MoveParameterCommand(DiagramEditor context,
 OperationEditPart operationEditPart,
			ParameterEditPart parameterEditPart,
			ParameterEditPart targetEditPart)
	{
		super("Move Parameter", context);
		this.operationEditPart = operationEditPart;
		this.parameterEditPart = parameterEditPart;
		this.targetEditPart = targetEditPart;
	}

	/**
	 * @see org.eclipse.emf.common.command.Command#execute()
	 */
	public void execute()
	{
		// Resolved at execution, so the model elements are looked up as they are at that moment.
		Object operationObject = getContext().getElementFor(operationEditPart.getModel());
		Object parameterObject = getContext().getElementFor(parameterEditPart.getModel());
		// If either part does not resolve to the expected type, nothing is moved.
		if (operationObject instanceof Operation && parameterObject instanceof Parameter)
		{
			Operation operation = (Operation) operationObject;
			Parameter parameter = (Parameter) parameterObject;
			EList ownedParameters = operation.getOwnedParameters();
			// Defaults to the last position, for example 2 for three parameters. Math.max keeps 0
			// for an empty list.
			int newIndex = Math.max(0, ownedParameters.size() - 1);
			if (targetEditPart != null)
			{
				Object targetParameterObject = getContext().getElementFor(targetEditPart.getModel());
				if (targetParameterObject instanceof Parameter)
				{
					Parameter targetParameter = (Parameter) targetParameterObject;
					// A target outside this operation gives indexOf -1, clamped to 0, the front.
					// Moving c before b in [a, b, c] uses index 1, giving [a, c, b].
					int targetIndex = ownedParameters.indexOf(targetParameter);
					if (ownedParameters.indexOf(parameter) < targetIndex)
					{
						targetIndex--;
					}
					newIndex = Math.max(0, targetIndex);
				}
			}
			ownedParameters.move(newIndex, parameter);
		}
	}
}
