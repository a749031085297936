package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Property;

/**
 * {@link UmlCommand} to set the unique-flag of a {@link Property}.
 */
public class SetUniqueCommand extends UmlCommand<SetUniqueCommand.Arguments> {

	/**
	 * {@link UmlCommandFactory} for the {@link SetUniqueCommand}.
	 *
	 */
	public static class Factory extends UmlCommandFactory<SetUniqueCommand, SetUniqueCommand.Arguments> {

		@Override
		public SetUniqueCommand create(SetUniqueCommand.Arguments appliedData) {
			return new SetUniqueCommand(appliedData);
		}
	}

	/**
	 * Command arguments for the {@link SetUniqueCommand}.
	 */
	public static class Arguments extends UmlCommandArguments {
		/**
		 * {@link Property} which unique attribute should be set/unset.
		 */
		public final Property property;

		/**
		 * The value to set on the {@link Property}.
		 */
		public final boolean value;

		/**
		 * Constructor of the {@link SetUniqueCommand.Arguments}.
		 *
		 * @param property
		 *            {@link Property} which unique attribute should be set/unset.
		 * @param value
		 *            The value to set on the {@link Property}.
		 */
		public Arguments(Property property, boolean value) {
			// There is no validation here; a null property only matters at execution.
			this.property = property;
			this.value = value;
		}
	}

	/**
	 * Constructor of the {@link SetUniqueCommand}.
	 *
	 * @param config
	 *            {@link Property} configurations.
	 */
	public SetUniqueCommand(SetUniqueCommand.Arguments config) {
		// The label is a fixed string.
		super("Set unique", config);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// A null property makes the command a no-op that still returns OK.
		if (getData().property != null) {
			getData().property.setIsUnique(getData().value);
		}
		return Status.OK_STATUS;
	}
}
