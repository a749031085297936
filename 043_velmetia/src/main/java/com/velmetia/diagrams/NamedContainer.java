package com.velmetia.diagrams;


/**
 * The model object <b>DataTypeVisual</b> (EClass "DataTypeVisual").
 */
public interface NamedContainer extends ClassifierNode {
	String getName();
	void setName(String value);
}
