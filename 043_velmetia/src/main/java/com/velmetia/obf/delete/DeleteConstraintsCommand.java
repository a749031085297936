/*
 * Destroys each constraint passed in its parameters, in array order, when the command runs. The
 * factory wraps the given parameters into a new command, and doExecute reads them back through
 * getData.
 */
package com.velmetia.obf.delete;

import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Constraint;

public class DeleteConstraintsCommand extends UmlCommand<DeleteConstraintsCommand.Parameters> {
	
	public static class Factory extends UmlCommand.UmlCommandFactory<DeleteConstraintsCommand, Parameters> {
		
		@Override
		public DeleteConstraintsCommand create(Parameters parameters) {
			return new DeleteConstraintsCommand(parameters);
		}

	}
	
	public static class Parameters extends UmlCommand.UmlCommandArguments {
		public final Constraint[] constraints;
		
		public Parameters(Constraint... constraints) {
			this.constraints = constraints;
		}
	}

	/**
	 * Protected, so code outside this package and its subclasses obtains the command through the
	 * Factory.
	 */
	protected DeleteConstraintsCommand(Parameters parameters) {
		super("Delete Constraint(s)", parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// An empty array does nothing and still returns OK. A null array or a null entry throws
		// NullPointerException before any later constraint is reached.
		for(Constraint constraint : getData().constraints) {
			constraint.destroy();
		}
		return Status.OK_STATUS;
	}

}
