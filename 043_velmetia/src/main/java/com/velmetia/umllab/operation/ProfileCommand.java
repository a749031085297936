package com.velmetia.umllab.operation;

import org.eclipse.uml2.uml.Profile;

/**
 * A {@link ProfileCommand} is used by commands that work with {@link Profile Profiles}.
 *
 * @param <P>
 *            the type of the command arguments.
 */
public abstract class ProfileCommand<P extends ProfileCommand.ProfileArguments> extends UmlCommand<P> {

	/**
	 * Data object for the {@link ProfileCommand Profile Command}.
	 *
	 */
	public static abstract class ProfileArguments extends UmlCommandArguments {
		/**
		 * The package in which the {@link #profile} should be applied, or from which it should be unapplied.
		 */
		public final org.eclipse.uml2.uml.Package umlPackage;

		/**
		 * The {@link #profile} which should be applied, or unapplied.
		 */
		public final Profile profile;

		/**
		 * Constructor of the {@link ProfileArguments}.
		 *
		 * @param umlPackage
		 *            The package in which the {@link #profile} should be applied, or from which it should be unapplied.
		 * @param profile
		 *            The {@link #profile} which should be applied, or unapplied.
		 */
		public ProfileArguments(org.eclipse.uml2.uml.Package umlPackage, Profile profile) {
			// Neither value is checked; subclasses dereference them when executing.
			this.umlPackage = umlPackage;
			this.profile = profile;
		}
	}

	/**
	 * Constructor of the {@link ProfileCommand}.
	 *
	 * @param name
	 *            The name for this command.
	 * @param data
	 *            The data for this command.
	 */
	protected ProfileCommand(String name, P data) {
		// Only concrete subclasses create instances, and they decide whether the profile is
		// applied or unapplied.
		super(name, data);
	}
}
