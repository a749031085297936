/*
 * Narrows GraphPolicy to GEF graphical parts and connection parts, and adds access to the host
 * part and to the resize, bendpoint and move requests collected for it.
 */
package com.velmetia.diagrams.connection;

import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.GroupRequest;

public interface ConnectionPolicy extends GraphPolicy<GraphicalEditPart, AbstractConnectionEditPart> {

	public abstract GraphicalEditPart getHost();

	public abstract Collection<Request> getResizeRequests();

	public abstract Collection<Request> getBendpointRequests();

	public abstract Collection<GroupRequest> getLocationRequests();

}
