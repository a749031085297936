/*
 * Model operation that makes a structural feature the defining feature of a UML slot. The nested
 * Factory builds the command from a Parameters object, and the constructor passes a fixed label to
 * ModelOperation. doExecute reads both values back through getArguments and applies them in a
 * single call.
 */
package com.velmetia.command;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.StructuralFeature;

public class SetSlotFeatureCommand extends ModelOperation<SetSlotFeatureCommand.Parameters> {

    public static class Factory
            extends
            ModelOperation.OperationFactory<SetSlotFeatureCommand, SetSlotFeatureCommand.Parameters> {

        @Override
        public SetSlotFeatureCommand create(Parameters parameters) {
            return new SetSlotFeatureCommand(parameters);
        }
    }

    public SetSlotFeatureCommand(Parameters parameters) {
        super("Set StructuralFeature in Slot", parameters); //$NON-NLS-1$
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException, CoreException {
        // Nothing is checked before the assignment: a null slot raises NullPointerException here
        // instead of producing an error status, and OK is returned whenever the call completes.
        getArguments().slot.setDefiningFeature(getArguments().definingFeature);
        return Status.OK_STATUS;
    }

    public static class Parameters extends Arguments {

        public final Slot slot;

        public final StructuralFeature definingFeature;

        /**
         * Creates a new <code>Parameters</code> instance.
         * 
         * @param slot
         *            The slot to update
         * @param definingFeature
         *            The structural feature that defines the slot
         */
        public Parameters(Slot slot, StructuralFeature definingFeature) {
            this.slot = slot;
            this.definingFeature = definingFeature;
        }
    }

}
