package com.velmetia.diagrams.layout;

import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Objects which can hold connections.
 */
public interface ConnectionOwner {

	/**
	 * @return True If the owner has connections.
	 */
	boolean isConnected();

	/**
	 * @return A list with all connections or an empty list if there are no connections.
	 */
	Collection<AbstractConnectionEditPart> getConnections();

	/**
	 * A graphical element that is associated to this object.
	 * 
	 * @return the source edit part
	 */
	GraphicalEditPart getEditPart();

}
