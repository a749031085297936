package com.velmetia.obf.handles;

import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Supplies the selection handles of a part, each on the part it is anchored to.
 */
public interface SelectionHandleSource {

	Collection<Handle<GraphicalEditPart>> getHandles();
}
