package com.velmetia.diagrams;


/**
 * The model object <b>ConnectionLabel</b> (EClass "ConnectionLabel").
 */
public interface AssociationEnd extends RangeElement {
	AggregationKind getAggregationKind();
	void setAggregationKind(AggregationKind value);
	boolean isDerived();
	void setDerived(boolean value);
	String getName();
	void setName(String value);
	boolean isNavigable();
	void setNavigable(boolean value);
	OperationNode getSourceOperation();
	OperationNode getTargetOperation();
	ClassDiagram getBorderDecorationContainer();
	boolean isSourceLabel();
}
