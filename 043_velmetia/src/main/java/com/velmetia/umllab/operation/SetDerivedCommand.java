/*
 * Sets or clears the isDerived flag of a property. The Factory creates the command from an
 * Arguments pair of property and flag.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Property;

import com.velmetia.uml.messages.UmlLabMessages;

/**
 * Command to set the derived for a {@link Property}
 */
public class SetDerivedCommand extends UmlCommand<SetDerivedCommand.Arguments> {

	/**
	 * Holds the target property and the isDerived value to apply, either true or false.
	 */
	public static class Arguments extends UmlCommand.UmlCommandArguments {

		public final Property property;
		public final boolean value;

		public Arguments(Property property, boolean value) {
			this.property = property;
			this.value = value;
		}
	}

	public SetDerivedCommand(Arguments arguments) {
		super(UmlLabMessages.SetDerivedOperation_0, arguments);
	}

	public static class Factory extends UmlCommandFactory<SetDerivedCommand, Arguments> {
		@Override
		public SetDerivedCommand create(Arguments arguments) {
			return new SetDerivedCommand(arguments);
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// A null property skips the change, but OK is still returned, so a skipped run reports the
		// same status as an applied one.
		if (getData().property != null)
			getData().property.setIsDerived(getData().value);
		return Status.OK_STATUS;
	}

}
