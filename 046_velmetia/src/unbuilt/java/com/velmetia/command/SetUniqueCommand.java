/*
 * Model operation that sets whether a UML property's values are unique. The Factory wraps
 * Parameters into the command with a fixed label, and doExecute writes the stored flag onto the
 * property.
 */
package com.velmetia.command;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Property;

/**
 * Sets the uniqueness of a property
 * 
 */
public class SetUniqueCommand extends ModelOperation<SetUniqueCommand.Parameters> {

    public static class Factory
            extends
            ModelOperation.OperationFactory<SetUniqueCommand, SetUniqueCommand.Parameters> {

        @Override
        public SetUniqueCommand create(Parameters parameters) {
            return new SetUniqueCommand(parameters);
        }
    }

    public SetUniqueCommand(SetUniqueCommand.Parameters parameters) {
        super("Set unique", parameters); //$NON-NLS-1$
    }

    public static class Parameters extends Arguments {

        public final Property property;

        public final boolean unique;

        /**
         * Creates a new <code>Parameters</code> instance.
         * 
         * @param property
         *            The property to set as unique
         * @param unique
         *            Boolean Value
         */
        public Parameters(Property property, boolean unique) {
            this.property = property;
            this.unique = unique;

        }
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        // A null property is skipped and OK is still returned, so the status does not show whether
        // an update happened or nothing changed.
        if (getArguments().property != null) {
            getArguments().property.setIsUnique(getArguments().unique);
        }
        return Status.OK_STATUS;
    }
}
