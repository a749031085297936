/*
 * Deletes model elements through the inherited delete behaviour, optionally asking the user first.
 * The factory wraps a delete request in a ConfirmedCommand. When the command runs, doExecute
 * checks the request's type and flag and either passes straight to the superclass or first calls a
 * UI helper with the shell adapted from the info argument and the request's elements. If the
 * helper returns false, the command returns the cancel status and deletes nothing.
 */
package com.velmetia.umllab.command;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.ui.UiHelper;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ConfirmedCommand extends DeleteCommand {

    // Wraps any DeleteCommand.Parameters request, but only a ConfirmationOption request can lead to a prompt.
    public static class ConfirmedCommandFactory extends UmlCommand.UmlCommandFactory<ConfirmedCommand, DeleteCommand.Parameters> {

        /* (non-Javadoc)
         * @see Command.Factory#createFor(Command.Request)
         */
        @Override
        public ConfirmedCommand create(DeleteCommand.Parameters request) {

            return new ConfirmedCommand(request);
        }

    }

    public static class ConfirmationOption extends DeleteCommand.Parameters {

        /**
         * Both constructors overwrite this default with their argument.
         */
        public boolean showConfirmation = true;

        public ConfirmationOption(boolean showConfirmation, EObject... objectsToDelete) {

            super(objectsToDelete);
            this.showConfirmation = showConfirmation;
        }

        public ConfirmationOption(boolean showConfirmation, Collection<? extends EObject> objectsToDelete) {

            // The cast to the raw type passes the wildcard-typed collection to the superclass
            // constructor.
            super((Collection) objectsToDelete);
            this.showConfirmation = showConfirmation;
        }

    }

    public ConfirmedCommand(DeleteCommand.Parameters delegatedRequest) {

        super(delegatedRequest);
    }

    /* (non-Javadoc)
     * @see DeleteElementsCommand#doExecute(IProgressMonitor, IAdaptable)
     */
    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {

        // Plain DeleteCommand.Parameters requests, and options with showConfirmation false, delete without
        // asking.
        if ((getData() instanceof ConfirmationOption)
                && ((ConfirmationOption) getData()).showConfirmation) {
            // ask the user before deleting
            if (UiHelper.confirmNamespaceDeletion(info.getAdapter(Shell.class),
                    getData().elements)) {
                return super.doExecute(monitor, info);
            } else {
                // Returning here skips the superclass deletion entirely, so a declined prompt
                // removes nothing.
                return Status.CANCEL_STATUS;
            }
        }
        return super.doExecute(monitor, info);
    }

}
