/*
 * Destroys a single UML parameter when run. The factory and constructor only wrap that parameter,
 * and the class is typed as a result command yielding a Parameter.
 */
package com.velmetia.obf.delete;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Parameter;

public class DeleteParameterCommand extends ResultCommand<DeleteParameterCommand.Parameters, Parameter> {
	
	public static class Factory extends UmlCommand.UmlCommandFactory<DeleteParameterCommand, Parameters> {
		@Override
		public DeleteParameterCommand create(Parameters parameters) {
			return new DeleteParameterCommand(parameters);
		}
	}
	
	public DeleteParameterCommand(Parameters parameters) {
		super("Delete Parameter", parameters);
	}

	public static class Parameters extends UmlCommand.UmlCommandArguments {
		public final Parameter parameter;

		public Parameters(Parameter parameter) {
			this.parameter = parameter;
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// A null parameter is tolerated: the command then changes nothing and still reports OK.
		if(getData().parameter != null) {
			getData().parameter.destroy();
		}
		return Status.OK_STATUS;
	}

}
