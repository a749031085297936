/*
 * Moves a parameter within its operation's ordered parameter list by a signed offset, clamping the
 * new position to the list's bounds. doExecute first pulls the operation's return parameter to
 * index 0, so the offset is applied to the list after that reordering. The factory and constructor
 * only wrap the parameter and offset.
 */
package com.velmetia.obf.shiftqualifier;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;

/**
 * Shifts the Parameter by the delta.
 */
public class ShiftParameterCommand extends ResultCommand<ShiftParameterCommand.Parameters, Parameter> {
	
	public static class Factory extends UmlCommand.UmlCommandFactory<ShiftParameterCommand, Parameters> {
		@Override
		public ShiftParameterCommand create(Parameters parameters) {
			return new ShiftParameterCommand(parameters);
		}
	}
	
	public ShiftParameterCommand(Parameters parameters) {
		super("Shift Parameter", parameters);
	}

	public static class Parameters extends UmlCommand.UmlCommandArguments {
		public final Parameter parameter;
		public final int offset;

		public Parameters(Parameter parameter, int offset) {
			this.parameter = parameter;
			this.offset = offset;
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		Parameter parameter = getData().parameter;
		// A null parameter, or one not owned by an operation, leaves the model unchanged and still
		// reports OK.
		if(parameter == null || parameter.getOperation() == null) {
			return Status.OK_STATUS;
		}
		moveReturnParameterToFront(parameter.getOperation());
		List<Parameter> list = parameter.getOperation().getOwnedParameters();
		// The position is computed before removal. For [r, a, b, c] with b at index 2, offset -1
		// gives 1 and yields [r, b, a, c]. Offset 5 gives 7, which is not below size 4, so b is
		// appended.
		int newPos = list.indexOf(parameter)+getData().offset;
		if(newPos<=0) {
			list.remove(parameter);
			list.add(0, parameter);
		} else if(newPos>=list.size()) {
			list.remove(parameter);
			list.add(parameter);
		} else {
			list.remove(parameter);
			list.add(newPos, parameter);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Ensures that the return paramter, if it exists, of the provided operation is first
	 * in ordering with the other parameters.
	 * @param operation an operation
	 * @throws IllegalStateException if the operation has more than one return parameters
	 */
	private void moveReturnParameterToFront(Operation operation) {
		List<Parameter> list = operation.getOwnedParameters();
		Parameter returnParameter= null;
		for(Parameter param : list) {
			if(param.getDirection() == ParameterDirectionKind.RETURN_LITERAL) {
				if(returnParameter != null) {
					throw new IllegalStateException("An Operation must only have one return parameter");
				}
				returnParameter = param;
			}
		}
		
		if(returnParameter != null) {
			// The list is only reordered when the return parameter is not already first; an
			// operation without a return parameter keeps its order.
			if( list.indexOf(returnParameter) != 0) {
				list.remove(returnParameter);
				list.add(0, returnParameter);
			}
		}
	}
}
