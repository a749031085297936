/*
 * Adapter a connection part can supply to report its anchors.
 */
package com.velmetia.diagrams.connection;

import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;

public interface ConnectionAnchorsProvider {

	public Collection<Anchor<GraphicalEditPart>> getAnchors();
}
