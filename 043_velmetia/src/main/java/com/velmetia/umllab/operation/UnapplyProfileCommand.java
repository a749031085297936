package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Profile;

/**
 * {@link ProfileCommand} implementation for unapplying a profile.
 */
public class UnapplyProfileCommand extends ProfileCommand<UnapplyProfileCommand.Arguments> {
	/**
	 * Factory for the {@link UnapplyProfileCommand}.
	 */
	public static class Factory extends UmlCommandFactory<UnapplyProfileCommand, UnapplyProfileCommand.Arguments> {

		@Override
		public UnapplyProfileCommand create(UnapplyProfileCommand.Arguments appliedData) {
			return new UnapplyProfileCommand(appliedData);
		}
	}

	/**
	 * Arguments for the {@link UnapplyProfileCommand}.
	 */
	public static class Arguments extends ProfileArguments {
		/**
		 * Constructor of the {@link UnapplyProfileCommand.Arguments}.
		 *
		 * @param umlPackage
		 *            {@link org.eclipse.uml2.uml.Package} from which the given profile should be unapplied.
		 * @param profile
		 *            {@link Profile} which should be unapplied.
		 */
		public Arguments(org.eclipse.uml2.uml.Package umlPackage, Profile profile) {
			super(umlPackage, profile);
		}
	}

	/**
	 * Constructor of the {@link UnapplyProfileCommand}.
	 *
	 * @param config
	 *            Argument for this command.
	 */
	public UnapplyProfileCommand(UnapplyProfileCommand.Arguments config) {
		// The label is a fixed string.
		super("Unapply profile", config);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		Arguments args = getData();

		// umlPackage must not be null. The value unapplyProfile returns is ignored, and the status
		// is OK once the call returns.
		args.umlPackage.unapplyProfile(args.profile);
		return Status.OK_STATUS;
	}
}
