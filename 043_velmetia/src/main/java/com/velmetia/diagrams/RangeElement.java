package com.velmetia.diagrams;


/**
 * The model object <b>CardinalityItem</b> (EClass "CardinalityItem").
 */
public interface RangeElement extends DiagramElement {
	RangeLabel getCardinality();
	void setCardinality(RangeLabel value);
}
