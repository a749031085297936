/*
 * A labeled property with aggregation, derived, ordered and name settings, plus read-only links to
 * its association ends, its opposite property, its association and its diagram, and a required
 * check.
 */
package com.velmetia.diagrams;

public interface Property2 extends Labeled
{
	AggregationKind getAggregation();
	void setAggregation(AggregationKind value);
	boolean isDerived();
	void setDerived(boolean value);
	String getName();
	void setName(String value);
	boolean isOrdered();
	void setOrdered(boolean value);
	AssociationEnd getEnd();
	AssociationEnd getOppositeEnd();
	Diagram getDiagram();
	Property2 getOppositeProperty();
	Association getAssociation();
	boolean isRequired();
}
