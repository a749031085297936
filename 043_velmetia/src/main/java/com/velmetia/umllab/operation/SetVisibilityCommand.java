package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.VisibilityKind;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabMessages;

/**
 * {@link UmlCommand} for changing the Visibility of a {@link NamedElement} or a {@link PackageImport}.
 */
public class SetVisibilityCommand extends UmlCommand<SetVisibilityCommand.Arguments> {

	/**
	 * Factory for {@link SetVisibilityCommand}.
	 */
	public static class Factory extends UmlCommandFactory<SetVisibilityCommand, SetVisibilityCommand.Arguments> {

		@Override
		public SetVisibilityCommand create(SetVisibilityCommand.Arguments appliedData) {
			return new SetVisibilityCommand(appliedData);
		}
	}

	/**
	 * Command arguments for the {@link SetVisibilityCommand}.
	 */
	public static class Arguments extends UmlCommandArguments {
		/**
		 * The {@link NamedElement} whose {@link VisibilityKind} has to be changed.
		 */
		public final NamedElement element;
		/**
		 * The {@link PackageImport} whose {@link VisibilityKind} has to be changed.
		 */
		public final PackageImport packageImport;
		/**
		 * The {@link VisibilityKind} of the {@link NamedElement} / {@link PackageImport} has to be changed to.
		 */
		public final VisibilityKind visibility;

		/**
		 * Constructor of the {@link SetVisibilityCommand.Arguments} with the {@link NamedElement} to change the
		 * {@link VisibilityKind} from.
		 *
		 * @param element
		 *            {@link NamedElement} to change the visibility from.
		 * @param visibility
		 *            the new visibility.
		 */
		public Arguments(NamedElement element, VisibilityKind visibility) {
			// A missing argument is only logged, and construction goes on. The
			// IllegalArgumentException is created for the log entry and is never thrown, so the
			// command does nothing when executed.
			if (element == null) {
				UmlLabLogger.getInstance().log(UmlLabMessages.SetVisibilityOperation_1, new IllegalArgumentException());
			}
			if (visibility == null) {
				UmlLabLogger.getInstance().log(UmlLabMessages.SetVisibilityOperation_2, new IllegalArgumentException());
			}

			// Each constructor sets exactly one target; packageImport stays null here.
			this.element = element;
			this.packageImport = null;
			this.visibility = visibility;
		}

		/**
		 * Constructor of the {@link SetVisibilityCommand.Arguments} with the {@link PackageImport} to change the
		 * {@link VisibilityKind} from.
		 *
		 * @param packageImport
		 *            {@link PackageImport} to change the visibility from.
		 * @param visibility
		 *            the new visibility.
		 */
		public Arguments(PackageImport packageImport, VisibilityKind visibility) {
			// A bare null as the first argument does not compile, since NamedElement and
			// PackageImport are unrelated types. The null has to be cast to pick a constructor.
			if (packageImport == null) {
				UmlLabLogger.getInstance().log(UmlLabMessages.SetVisibilityOperation_3, new IllegalArgumentException());
			}
			if (visibility == null) {
				UmlLabLogger.getInstance().log(UmlLabMessages.SetVisibilityOperation_4, new IllegalArgumentException());
			}

			// element stays null, so doExecute falls through to the package import.
			this.element = null;
			this.packageImport = packageImport;
			this.visibility = visibility;
		}

	}

	/**
	 * Constructor of the {@link SetVisibilityCommand}.
	 *
	 * @param config
	 *            the configuration for this command.
	 */
	protected SetVisibilityCommand(SetVisibilityCommand.Arguments config) {
		// The constructor is protected, so outside the package instances come from the factory.
		super(UmlLabMessages.SetVisibilityOperation_0, config);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// element is checked before packageImport. A null visibility skips both and still returns
		// OK.
		if (getData().visibility != null && getData().element != null) {
			getData().element.setVisibility(getData().visibility);
		} else if (getData().visibility != null && getData().packageImport != null) {
			getData().packageImport.setVisibility(getData().visibility);
		}

		return Status.OK_STATUS;
	}
}
