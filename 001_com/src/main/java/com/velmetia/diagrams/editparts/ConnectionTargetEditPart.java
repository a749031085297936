package com.velmetia.diagrams.editparts;

import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.requests.CreateConnectionRequest;

/**
 * Interface to implement for any edit part used as connection target. 
 */ 
public abstract interface ConnectionTargetEditPart extends NodeEditPart {
	/** Whether the given connection request is accepted by this target */
	abstract public boolean acceptsConnection(CreateConnectionRequest request);
}
