package com.velmetia.obf.hosts;

import java.util.Collection;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * An edit part whose source connections include those of the nodes nested in it, so that routing
 * its connections also routes theirs.
 */
public interface DirectEditHost {

	Collection<AbstractConnectionEditPart> getAllConnections();
}
