package com.velmetia.obf.hosts;

import java.util.Collection;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * A container edit part whose own connections and those of its nested nodes are edited together.
 */
public interface DirectEditHost {

	Collection<AbstractConnectionEditPart> getAllConnections();
}
