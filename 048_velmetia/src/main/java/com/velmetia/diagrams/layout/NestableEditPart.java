package com.velmetia.diagrams.layout;

import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * Available to facilitate layouting of existing {@link GraphicalEditPart}s and
 * their associated connections which are already contained in a diagram. 
 */
public interface NestableEditPart {

	/**
	 * Returns whether the underlying model is nested.
	 * 
	 * @return true if the node is part of a nesting
	 */
	boolean isNested ();
	
	/**
	 * Returns the connection edit parts of this element.
	 */
	Collection<AbstractConnectionEditPart> getConnectionEditParts ();
	
	/**
	 * Returns the {@link GraphicalEditPart} associated to this element.
	 */
	public GraphicalEditPart getEditPart ();
}
