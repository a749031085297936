package com.velmetia.diagrams;


/**
 * The model object <b>DependencyVisual</b> (EClass "DependencyVisual").
 */
public interface Dependency extends Cell, NamedNode {
	DiagramElement getFromElement();
	void setFromElement(DiagramElement value);
	DiagramElement getToElement();
	void setToElement(DiagramElement value);
}
