/*
 * Profile command that removes a profile's application from a UML package. The Factory builds it
 * from Parameters, which only forwards the package and profile to ProfileArgs. doExecute makes a
 * single unapplyProfile call on the stored package.
 */
package com.velmetia.command;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Profile;

/**
 * Operation to unapply a profile from a model package
 * 
 * 
 */
public class UnapplyProfileCommand extends ProfileCommand<UnapplyProfileCommand.Parameters> {

    public static class Factory extends
            ModelOperation.OperationFactory<UnapplyProfileCommand, Parameters> {

        @Override
        public UnapplyProfileCommand create(Parameters parameters) {
            return new UnapplyProfileCommand(parameters);
        }
    }

    public static class Parameters extends ProfileCommand.ProfileArgs {
        public Parameters(org.eclipse.uml2.uml.Package umlPackage, Profile profile){
            super(umlPackage, profile);
        }
    }

    public UnapplyProfileCommand(Parameters parameters) {
        super("Unapply profile", parameters); //$NON-NLS-1$
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        // Whatever unapplyProfile returns is discarded, and OK is reported whenever the call
        // completes without throwing.
        getArguments().umlPackage.unapplyProfile(getArguments().profile);
        return Status.OK_STATUS;
    }
}
