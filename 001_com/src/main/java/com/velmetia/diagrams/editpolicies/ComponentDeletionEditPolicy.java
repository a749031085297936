/*
 * Supplies a component's delete and orphan commands: a DeletionAware host builds its own delete
 * command, and a connection host that is not routable gives no orphan command.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.diagrams.editparts.DeletionAware;

public class ComponentDeletionEditPolicy extends ComponentEditPolicy {

  @Override
  protected Command createDeleteCommand(GroupRequest deleteRequest) {
    // A DeletionAware host decides the whole delete command; any other host gets the inherited
    // result.
    if (getHost() instanceof DeletionAware) {
      return ((DeletionAware)getHost()).createDeleteCommand(deleteRequest);
    }
    return super.createDeleteCommand(deleteRequest);
  }

  @Override
  protected Command getOrphanCommand() {
    EditPart host=getHost();
    if (host instanceof BaseConnectionEditPart) {
      BaseConnectionEditPart connEditPart=(BaseConnectionEditPart)host;
      // Null here means a non-routable connection offers no orphan command.
      return connEditPart.isRoutable() ? super.getOrphanCommand() : null;
    }
    return super.getOrphanCommand();
  }

}
