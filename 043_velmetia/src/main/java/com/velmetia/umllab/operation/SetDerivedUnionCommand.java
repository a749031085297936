/*
 * Sets or clears the isDerivedUnion flag of a property. The Factory builds the command from an
 * Arguments pair, and doExecute applies the flag.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Property;

public class SetDerivedUnionCommand extends UmlCommand<SetDerivedUnionCommand.Arguments> {

	public static class Factory extends UmlCommandFactory<SetDerivedUnionCommand, Arguments> {
		@Override
		public SetDerivedUnionCommand create(Arguments arguments) {
			return new SetDerivedUnionCommand(arguments);
		}
	}

	public SetDerivedUnionCommand(Arguments arguments) {
		super("Set derived union", arguments);
	}

	public static class Arguments extends UmlCommandArguments {

		public final Property property;
		public final boolean value;

		public Arguments(Property property, boolean value) {
			this.property = property;
			this.value = value;
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// A null property makes execution a no-op that still returns OK.
		if (getData().property != null)
			getData().property.setIsDerivedUnion(getData().value);
		return Status.OK_STATUS;
	}

}
