/*
 * Lets the host take part in connection creation only when it is a ConnectionTargetEditPart that
 * accepts the request; otherwise the create and complete steps both hand the same request to the
 * host's parent and return whatever command it gives.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateConnectionRequest;

import com.velmetia.diagrams.editparts.ConnectionTargetEditPart;

public class DelegatingConnectionEditPolicy extends ConnectionCreationEditPolicy {


  protected Command getConnectionCreateCommand(CreateConnectionRequest request) {
    // Both steps use the same acceptance test, so one request is never split between this host and
    // its parent.
    if (getHost() instanceof ConnectionTargetEditPart && ((ConnectionTargetEditPart)getHost()).acceptsConnection(request))
      return super.getConnectionCreateCommand(request);
    else
      return getHost().getParent().getCommand(request);
  }

  protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {
    if (getHost() instanceof ConnectionTargetEditPart && ((ConnectionTargetEditPart)getHost()).acceptsConnection(request))
      return super.getConnectionCompleteCommand(request);
    else
      return getHost().getParent().getCommand(request);
  }

}
