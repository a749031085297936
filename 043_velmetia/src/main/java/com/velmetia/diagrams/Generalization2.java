package com.velmetia.diagrams;


/**
 * The model object <b>ContainmentVisual</b> (EClass "ContainmentVisual").
 */
public interface Generalization2 extends Cell {
	ClassifierNode getEnclosingItem();
	void setEnclosingItem(ClassifierNode value);
	ClassifierNode getContainedItem();
	void setContainedItem(ClassifierNode value);
}
