/*
 * Points a slot at a new defining property. The Factory creates the command from an Arguments pair
 * that holds the slot and the property.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Slot;

public class SetDefiningFeatureCommand extends UmlCommand<SetDefiningFeatureCommand.Arguments> {

	public static class Factory extends UmlCommandFactory<SetDefiningFeatureCommand, Arguments> {
		@Override
		public SetDefiningFeatureCommand create(Arguments arguments) {
			return new SetDefiningFeatureCommand(arguments);
		}
	}
	
	public SetDefiningFeatureCommand(Arguments arguments) {
		super("Set defining feature", arguments);
	}

	public static class Arguments extends UmlCommand.UmlCommandArguments {

		public final Slot slot;
		public final Property definingFeature;

		public Arguments(Slot slot, Property newFeature) {
			this.slot = slot;
			this.definingFeature = newFeature;
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		// There is no null check here, so the slot must be non-null; the feature is passed on as
		// given.
		getData().slot.setDefiningFeature(getData().definingFeature);
		return Status.OK_STATUS;
	}
}
