/*
 * Model operation that sets or clears the static flag of a UML feature. The Factory wraps a
 * Parameters object into the command, which takes its label from Messages, and doExecute applies
 * the stored boolean.
 */
package com.velmetia.command;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Feature;

import com.velmetia.plugin.Messages;

/**
 * An operation that sets whether a feature is static.
 * 
 */
public class SetStaticCommand extends ModelOperation<SetStaticCommand.Parameters> {

    /**
     * Factory for operations that set a feature's static flag.
     */
    public static class Factory extends ModelOperation.OperationFactory<SetStaticCommand, Parameters> {

        @Override
        public SetStaticCommand create(Parameters parameters) {
            return new SetStaticCommand(parameters);
        }
    }

    /**
     * Protected, so code outside this package and its subclasses has to create instances through
     * Factory.
     */
    protected SetStaticCommand(Parameters parameters) {
        super(Messages.SetStaticOperation_0, parameters);

    }

    public static class Parameters extends Arguments {
        public final Feature feature;

        public final boolean isStatic;

        public Parameters(Feature feature, boolean isStatic) {
            this.feature = feature;
            this.isStatic = isStatic;

        }
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        // A null feature is skipped rather than rejected, so the operation still reports OK
        // without changing anything.
        if (getArguments().feature != null) {
            getArguments().feature.setIsStatic(this.getArguments().isStatic);
        }
        return Status.OK_STATUS;
    }

}
