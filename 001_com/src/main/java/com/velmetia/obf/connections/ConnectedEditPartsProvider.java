package com.velmetia.obf.connections;

import java.util.Collection;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * An edit part that names the connection edit parts attached to it.
 */
public interface ConnectedEditPartsProvider {

	Collection<AbstractConnectionEditPart> getConnectedEditParts();
}
