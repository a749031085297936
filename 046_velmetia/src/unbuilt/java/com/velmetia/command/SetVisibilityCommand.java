/*
 * Model operation that changes the visibility of either a named element or a package import. Each
 * Parameters constructor fills one target and leaves the other null, and it logs null inputs
 * without rejecting them. doExecute updates whichever target is non-null. The constructor is
 * protected, so code outside the package builds the command through the Factory.
 */
package com.velmetia.command;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.VisibilityKind;

import com.velmetia.obf.logging.StatusLogger;
import com.velmetia.plugin.Messages;

/**
 * Command to set the visibility of a named element or a package import.
 * 
 * 
 */
public class SetVisibilityCommand extends ModelOperation<SetVisibilityCommand.Parameters> {

    /**
     * <em>Operation</em> factory.
     * 
     *
     */
    public static class Factory extends ModelOperation.OperationFactory<SetVisibilityCommand, SetVisibilityCommand.Parameters> {

        @Override
        public SetVisibilityCommand create(Parameters parameters) {
            return new SetVisibilityCommand(parameters);
        }
    }

    protected SetVisibilityCommand(Parameters parameters) {
        super(Messages.SetVisibilityOperation_0, parameters);
    }

    public static class Parameters extends Arguments {

        /**
         * At most one of these two targets is non-null, depending on which constructor ran.
         */
        public final NamedElement namedElement;
        public final PackageImport packageImport;
        public final VisibilityKind visibility;

        /**
         * Creates a new <code>Parameters</code> instance.
         */
        public Parameters(NamedElement namedElement, VisibilityKind visibility) {

            // Null arguments are only logged through StatusLogger. Construction still finishes,
            // and doExecute later leaves the model untouched because of the null checks there.
            if (namedElement == null) {
                StatusLogger.getInstance().logError(Messages.SetVisibilityOperation_1, new IllegalArgumentException());
            }
            if (visibility == null) {
                StatusLogger.getInstance().logError(Messages.SetVisibilityOperation_2, new IllegalArgumentException());
            }
            this.namedElement = namedElement;
            // Set to null so that doExecute can only take the named-element branch for objects
            // built by this constructor.
            this.packageImport = null;
            this.visibility = visibility;
        }

        /**
         * Creates a new <code>Parameters</code> instance.
         * 
         * @param packageImport
         *            The package import to set the visibility of
         * @param visibility
         *            The visibility to set
         */
        public Parameters(PackageImport packageImport, VisibilityKind visibility) {

            // Same log-and-continue handling as the other constructor, but with its own message
            // keys, so the log shows which argument and which constructor received the null.
            if (packageImport == null) {
                StatusLogger.getInstance().logError(Messages.SetVisibilityOperation_3, new IllegalArgumentException());
            }
            if (visibility == null) {
                StatusLogger.getInstance().logError(Messages.SetVisibilityOperation_4, new IllegalArgumentException());
            }
            this.namedElement = null;
            this.packageImport = packageImport;
            this.visibility = visibility;
        }
    }

    @Override
    @SuppressWarnings("synthetic-access")
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        // Both branches need a visibility; if it or the chosen target is null, nothing changes and
        // OK is still returned. The named element is checked first, although the constructors
        // never set both targets.
        if ((getArguments().visibility != null) && (getArguments().namedElement != null)) {
            getArguments().namedElement.setVisibility(getArguments().visibility);
        } else if ((getArguments().visibility != null) && (getArguments().packageImport != null)) {
            getArguments().packageImport.setVisibility(getArguments().visibility);
        }
        return Status.OK_STATUS;
    }

}
