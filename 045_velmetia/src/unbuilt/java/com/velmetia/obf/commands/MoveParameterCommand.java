package com.velmetia.obf.commands;

import com.velmetia.classifier.editparts.ClassifierEditPart3;
import com.velmetia.classifier.editparts.ParameterEditPart;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;

/**
 * Moves a parameter before the parameter shown by afterEditPart (the part that comes after it),
 * or to the last index when there is none.
 */
public class MoveParameterCommand extends EditorCommand {

	private ClassifierEditPart3 operationEditPart;
	private ParameterEditPart afterEditPart;
	private ParameterEditPart parameterEditPart;

	public MoveParameterCommand(DiagramEditor domain, ClassifierEditPart3 operationEditPart, ParameterEditPart parameterEditPart,
			ParameterEditPart afterEditPart) {
		super("Move Parameter", domain);
		this.operationEditPart = operationEditPart;
		this.parameterEditPart = parameterEditPart;
		this.afterEditPart = afterEditPart;
	}

	public void execute() {
		Object operation = getContext().getElementFor(operationEditPart.getModel());
		Object parameter = getContext().getElementFor(parameterEditPart.getModel());
		if (operation instanceof Operation && parameter instanceof Parameter) {
			Operation op = (Operation) operation;
			Parameter par = (Parameter) parameter;
			EList<Parameter> parameters = op.getOwnedParameters();
			// Defaults to the last index; max keeps it at 0 for an empty list.
			int startIndex = Math.max(0, parameters.size() - 1);
			if (afterEditPart != null) {
				Object afterParamter = getContext().getElementFor(afterEditPart.getModel());
				if (afterParamter instanceof Parameter) {
					// The moved parameter goes before the other parameter: in [a, b, c], moving
					// c before a gives [c, a, b], and moving a before c gives [b, a, c]. An index
					// of -1 is clamped to 0.
					int afterIndex = parameters.indexOf((Parameter) afterParamter);
					if (parameters.indexOf(par) < afterIndex) {
						afterIndex--;
					}
					startIndex = Math.max(0, afterIndex);
				}
			}
			// par must already be one of the operation's owned parameters for the move to succeed.
			parameters.move(startIndex, par);
		}
	}

}
