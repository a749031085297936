package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>UMLDiagramItem</b> (EClass "UMLDiagramItem").
 */
public interface DiagramElement extends TextContainer, KeywordContainer, AttributeCompartment, ElementCompartments {
	EList<Dependency> getIncoming();
	EList<Dependency> getOutgoing();
}
