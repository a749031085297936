package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Property;

/**
 * {@link UmlCommand} to set the readOnly-flag of a {@link Property}.
 *
 */
public class SetReadOnlyCommand extends UmlCommand<SetReadOnlyCommand.Arguments> {

	/**
	 * {@link UmlCommandFactory} for the {@link SetReadOnlyCommand}.
	 *
	 */
	public static class Factory extends UmlCommandFactory<SetReadOnlyCommand, SetReadOnlyCommand.Arguments> {
		public Factory() {
			super();
		}

		@Override
		public SetReadOnlyCommand create(SetReadOnlyCommand.Arguments appliedData) {
			return new SetReadOnlyCommand(appliedData);
		}
	}

	/**
	 * Command arguments for the {@link SetReadOnlyCommand}.
	 */
	public static class Arguments extends UmlCommandArguments {
		/**
		 * {@link Property} which readOnly-attribute should be changed.
		 */
		public final Property property;

		/**
		 * The value to set on the {@link Property}.
		 */
		public final boolean readonly;

		/**
		 * Constructor with the arguments for the command.
		 *
		 * @param property
		 *            {@link Property} which readOnly-attribute should be changed.
		 * @param readonly
		 *            the value to set on the {@link Property}.
		 */
		public Arguments(Property property, boolean readonly) {
			// The property is checked here so that doExecute can dereference it without its own
			// null check. A null property fails at construction with IllegalArgumentException.
			if (property == null) {
				throw new IllegalArgumentException("Parameter \"readonly\" must not be null");
			}

			this.property = property;
			this.readonly = readonly;
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		SetReadOnlyCommand.Arguments args = getData();
		// Always reports OK, and the flag is written even if it already has this value.
		args.property.setIsReadOnly(args.readonly);
		return Status.OK_STATUS;
	}

	/**
	 * Constructs the {@link SetReadOnlyCommand}.
	 *
	 * @param config
	 *            the arguments for this command.
	 */
	public SetReadOnlyCommand(Arguments config) {
		// The label is a fixed string, not taken from UmlLabMessages.
		super("Set read-only", config);
	}
}
