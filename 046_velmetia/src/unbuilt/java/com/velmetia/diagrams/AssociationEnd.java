/*
 * An association end exposing its association, its opposite association, and its source and target
 * roles.
 */
package com.velmetia.diagrams;

public abstract interface AssociationEnd extends Attribute2, Classifier2
{
	Association getAssociation();
	Association getOppositeAssociation();
	Property2 getSourceRole();
	Property2 getTargetRole();
	@Override
	boolean isValid();
}
