package com.velmetia.diagrams;

import com.velmetia.diagrams.impl.DiagramsFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * The factory of the diagrams model: one create method for each non-abstract class.
 */
public interface DiagramsFactory extends EFactory {
	DiagramsFactory eINSTANCE = DiagramsFactoryImpl.init();

	EdgeGeometry createEdgeGeometry();

	ClassDiagram createClassDiagram();

	DiagramContainer createDiagramContainer();

	RangeLabel createRangeLabel();

	RangeElement createRangeElement();

	TextElement createTextElement();

	AssociationEnd createAssociationEnd();

	AttributeOwner createAttributeOwner();

	Generalization2 createGeneralization2();

	Dependency createDependency();

	DiagramGraph createDiagramGraph();

	EdgeElement createEdgeElement();

	DiagramObject createDiagramObject();

	DiagramNode createDiagramNode();

	Info createInfo();

	Keyword createKeyword();

	Annotation createAnnotation();

	TextLabel createTextLabel();

	Removable createRemovable();

	Box createBox();

	NamedAttribute createNamedAttribute();

	Lifeline createLifeline();

	LabeledCompartment createLabeledCompartment();

	Diagram createDiagram();

	VisualStyle createVisualStyle();

	DiagramsPackage getDiagramsPackage();
}
