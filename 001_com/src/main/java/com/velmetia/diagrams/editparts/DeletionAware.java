/*
 * Lets an edit part supply the command for a GEF group delete request.
 */
package com.velmetia.diagrams.editparts;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

public interface DeletionAware {

    public Command createDeleteCommand(GroupRequest deleteRequest);

}
