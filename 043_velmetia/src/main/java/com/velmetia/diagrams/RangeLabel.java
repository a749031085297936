package com.velmetia.diagrams;


/**
 * The model object <b>Cardinality</b> (EClass "Cardinality").
 */
public interface RangeLabel extends DiagramElement {
	String getLabel();
	void setLabel(String value);
	int getMax();
	void setMax(int value);
	int getMin();
	void setMin(int value);
}
