/*
 * Before each transaction commits, finds every loaded resource that holds a changed object and is
 * not yet marked modified, then returns a command that marks those resources modified. Because the
 * command runs inside the transaction, undoing the transaction clears the flag again.
 */
package com.velmetia.editing;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.NotificationFilter;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;

public class ModifiedStateListener extends ResourceSetListenerImpl {

    public ModifiedStateListener() {
        // Touch notifications are filtered out, so setting a value to what it already was does not
        // dirty a resource.
        super(NotificationFilter.NOT_TOUCH);
    }

    public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {

        List<Notification> notifications = event.getNotifications();
        final Set<Resource> modifiedResources = new LinkedHashSet<Resource>();

        for (Notification notification : notifications) {
            Object notifier = notification.getNotifier();
            if (notifier instanceof EObject) {
                EObject eobj = (EObject) notifier;
                Resource resource = eobj.eResource();
                // Resources that are already modified are skipped, so undo does not clear a
                // modified flag set before this transaction.
                if (resource != null && resource.isLoaded() && !resource.isModified()) {
                	modifiedResources.add(resource);
                }
            }
        }                               
        
        // Null adds nothing to the transaction when no resource needs marking.
        return modifiedResources.isEmpty() ? null : new AbstractCommand() {	
        	
            public boolean canExecute() {           	
                return true;
            }

            public void execute() {
                setModified(true);
            }

            public void redo() {
                execute();
            }

            public void undo() {
                setModified(false);
            }

            private void setModified(boolean isModified) {
                for (Resource resource : modifiedResources) {
                    // Resources unloaded since the commit are left as they are.
                    if (resource.isLoaded()) {
                        resource.setModified(isModified);
                    }
                }
            }
        };
    }
	
}
