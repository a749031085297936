package com.velmetia.umllab.operation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.StructuralFeature;

/**
 * {@link UmlCommand} to set the defining feature of a {@link Slot}.
 */
public class SetDefiningFeatureCommand2 extends UmlCommand<SetDefiningFeatureCommand2.Arguments> {

	/**
	 * The factory for the {@link SetDefiningFeatureCommand2}.
	 *
	 */
	public static class Factory extends UmlCommandFactory<SetDefiningFeatureCommand2, SetDefiningFeatureCommand2.Arguments> {

		@Override
		public SetDefiningFeatureCommand2 create(SetDefiningFeatureCommand2.Arguments appliedData) {
			// The factory passes the arguments through unchanged.
			return new SetDefiningFeatureCommand2(appliedData);
		}
	}

	/**
	 * The data for this command.
	 */
	public static class Arguments extends UmlCommandArguments {
		/**
		 * The slot.
		 */
		public final Slot slot;

		/**
		 * The new value for the defining feature.
		 */
		public final StructuralFeature definingFeature;

		/**
		 * Constructor for the {@link SetDefiningFeatureCommand2.Arguments}.
		 *
		 * @param slot
		 *            {@link Slot} for which the value should be set.
		 * @param definingFeature
		 *            The new value for the defining feature.
		 */
		public Arguments(Slot slot, StructuralFeature definingFeature) {
			// Neither value is checked; both are stored as given.
			this.slot = slot;
			this.definingFeature = definingFeature;
		}
	}

	/**
	 * Constructor for the {@link SetDefiningFeatureCommand2}.
	 *
	 * @param config
	 *            The configurations for this command.
	 */
	public SetDefiningFeatureCommand2(SetDefiningFeatureCommand2.Arguments config) {
		// The label is a fixed string.
		super("Set StructuralFeature in Slot", config);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		// The slot must not be null, or this throws NullPointerException. A null definingFeature
		// is passed straight to the slot. The status is OK whenever the call returns.
		getData().slot.setDefiningFeature(getData().definingFeature);
		return Status.OK_STATUS;
	}
}
