/*
 * Adds a qualifier, built from a name and a type, to an existing property and returns it as the
 * command result.
 */
package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

/**
 * Creates a qualifier {@link Property} for the specified {@link Property}
 */
public class CreateQualifierCommand extends ResultCommand<CreateQualifierCommand.Config,Property> {
	public static class Factory extends UmlCommandFactory<CreateQualifierCommand, CreateQualifierCommand.Config> {
		@Override
		public CreateQualifierCommand create(CreateQualifierCommand.Config config) {
			return new CreateQualifierCommand(config);
		}
	}
	public CreateQualifierCommand(CreateQualifierCommand.Config config) {
		super("Create Qualifier", config);
	}

	
	/**
	 * Holds the parameters for {@link CreateQualifierCommand} operation
	 */
	public static class Config extends UmlCommandArguments{
		/**
		 * May be null; doExecute then does nothing and sets no result.
		 */
		final public Property property;
		final public String name;
		final public Type type;
		
		public Config(final Property property, final String name, final Type type) {
			this.property = property;
			this.name = name;
			this.type = type;
		}
		
		
	}

	@Override
	protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable info) {
		// A null property still gives OK status without a result, so the status alone does not
		// show whether a qualifier was made.
		if (getData().property != null) { 
			// createQualifier builds the qualifier property with the given name and type and adds
			// it to this property's qualifiers.
			setResult(getData().property
					.createQualifier(getData().name, getData().type));
		}
		return Status.OK_STATUS;
	}
};
