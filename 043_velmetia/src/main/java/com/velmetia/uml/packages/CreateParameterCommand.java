/*
 * Adds one parameter with the given name and type to an existing operation and returns it as the
 * command result. UML2's createOwnedParameter creates, names, types and appends it in a single
 * call.
 */
package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Type;

/**
 * Create a parameter and set its name and type 
 */
public class CreateParameterCommand extends ResultCommand<CreateParameterCommand.Config, Parameter> {
	public static class Factory extends UmlCommandFactory<CreateParameterCommand,CreateParameterCommand.Config> {
		@Override
		public CreateParameterCommand create(final CreateParameterCommand.Config config) {
			return new CreateParameterCommand(config);
		}
	}
	
	public CreateParameterCommand(Config config) {
			super( "Create Parameter", config);
		}
	
	/**
	 * Holds parameters for {@link CreateParameterCommand} operation
	 */
	public static class Config extends UmlCommandArguments  {
		final public String name;
		final public Operation operation;
		final public Type type;

		/**
		 * operation must be non-null; name and type are passed to createOwnedParameter as given,
		 * so either may be null.
		 */
		public Config(final String name, final Operation operation, final Type type) {
			this.name = name;
			this.operation = operation;
			this.type = type;
		}
	}

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable info) {
		// The new parameter goes to the end of the operation's owned parameters, after any that
		// are already there.
		setResult(getData().operation.createOwnedParameter(getData().name, getData().type));
		return Status.OK_STATUS; 
	}
}
