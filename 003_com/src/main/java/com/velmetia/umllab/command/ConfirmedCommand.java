package com.velmetia.umllab.command;

import com.velmetia.umllab.commandbase.Command;
import com.velmetia.umllab.editing.DeleteElementsCommand;
import com.velmetia.umllab.editing.DeleteElementsCommand.DeleteCommand;
import com.velmetia.obf.ui.UiHelper;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ConfirmedCommand extends DeleteElementsCommand {

    // Wraps any DeleteCommand request, but only a ConfirmationOption request can lead to a prompt.
    public static class ConfirmedCommandFactory extends Command.Factory<ConfirmedCommand, DeleteCommand> {

        /* (non-Javadoc)
         * @see Command.Factory#createFor(Command.Request)
         */
        @Override
        public ConfirmedCommand createFor(DeleteCommand request) {

            return new ConfirmedCommand(request);
        }

    }

    // A delete request that also says whether the user is asked first. Both constructors set
    // showConfirmation explicitly.
    public static class ConfirmationOption extends DeleteCommand {

        public boolean showConfirmation = true;

        public ConfirmationOption(boolean showConfirmation, EObject... objectsToDelete) {

            super(objectsToDelete);
            this.showConfirmation = showConfirmation;
        }

        public ConfirmationOption(boolean showConfirmation, Collection<? extends EObject> objectsToDelete) {

            super((Collection) objectsToDelete);
            this.showConfirmation = showConfirmation;
        }

    }

    public ConfirmedCommand(DeleteCommand delegatedRequest) {

        super(delegatedRequest);
    }

    /* (non-Javadoc)
     * @see DeleteElementsCommand#doExecute(IProgressMonitor, IAdaptable)
     */
    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {

        // Plain DeleteCommand requests, and options with showConfirmation false, delete without
        // asking.
        if ((getRequest() instanceof ConfirmationOption)
                && ((ConfirmationOption) getRequest()).showConfirmation) {
            // ask the user before deleting
            if (UiHelper.confirmNamespaceDeletion((Shell) info.getAdapter(Shell.class),
                    ((DeleteCommand) getRequest()).objectsToDelete)) {
                return super.doExecute(monitor, info);
            } else {
                // Declining deletes nothing and reports cancellation.
                return Status.CANCEL_STATUS;
            }
        }
        return super.doExecute(monitor, info);
    }

}
