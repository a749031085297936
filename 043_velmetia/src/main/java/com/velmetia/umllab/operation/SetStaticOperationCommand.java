package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Feature;

import com.velmetia.uml.messages.UmlLabMessages;

/**
 * {@link UmlCommand} setting the static property of an {@link Feature}.
 *
 */
public class SetStaticOperationCommand extends UmlCommand<SetStaticOperationCommand.Arguments> {

	/**
	 * The factory for the {@link SetStaticOperationCommand}.
	 *
	 */
	public static class Factory extends UmlCommandFactory<SetStaticOperationCommand, SetStaticOperationCommand.Arguments> {

		/**
		 * Outside the package and its subclasses, the factory is the way to create this command,
		 * since the constructor is protected.
		 */
		@Override
		public SetStaticOperationCommand create(SetStaticOperationCommand.Arguments appliedData) {
			return new SetStaticOperationCommand(appliedData);
		}
	}

	/**
	 * Command arguments for the {@link SetStaticOperationCommand}.
	 */
	public static class Arguments extends UmlCommandArguments {
		/**
		 * {@link Feature} whose static property should be changed.
		 */
		public final Feature feature;

		/**
		 * Flag if the {@link Feature} shall be static or not.
		 */
		public final boolean value;

		/**
		 * Constructor of the {@link Arguments}.
		 *
		 * @param operation
		 *            {@link Feature} whose static property should be changed.
		 * @param value
		 *            Flag if the {@link Feature} shall be static or not.
		 */
		public Arguments(Feature operation, boolean value) {
			// The parameter is named operation, but any Feature is accepted, properties included.
			this.feature = operation;
			this.value = value;
		}

	}

	/**
	 * Constructor of the {@link SetStaticOperationCommand}.
	 *
	 * @param config
	 *            configuration for this command.
	 */
	protected SetStaticOperationCommand(Arguments config) {
		// The label comes from UmlLabMessages.
		super(UmlLabMessages.SetStaticOperation_0, config);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor arg0, IAdaptable arg1) {
		// A null feature makes the command a no-op that still returns OK.
		if (getData().feature != null) {
			getData().feature.setIsStatic(getData().value);
		}
		return Status.OK_STATUS;
	}

}
