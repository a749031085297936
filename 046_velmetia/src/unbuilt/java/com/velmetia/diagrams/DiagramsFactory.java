/*
 * Declares the EMF factory, with one create method for each of a set of diagram types, plus access
 * to the package that describes them.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.ecore.EFactory;

import com.velmetia.obf.impl.DiagramsFactoryImpl;

public interface DiagramsFactory extends EFactory
{
	/**
	 * Shared instance set from DiagramsFactoryImpl.init() when this interface is first
	 * initialized, so callers use it instead of building their own factory.
	 */
	DiagramsFactory eINSTANCE = DiagramsFactoryImpl.init();
	Bounds createBounds();
	Diagram createDiagram();
	DiagramElement createDiagramElement();
	Box createBox();
	Element2 createElement();
	Container createContainer();
	Graph createGraph();
	Message createMessage();
	ModelElement createModelElement();
	Renderable createRenderable();
	LayoutNode createLayoutNode();
	Divider createDivider();
	TextNode createTextNode();
	Member createMember();
	GroupItem createGroupItem();
	LabelledElement createLabelledElement();
	AttributeLabel createAttributeLabel();
	Labeled createLabeled();
	LabelNode createLabelNode();
	Property2 createProperty();
	Connector createConnector();
	Nesting createNesting();
	Link createLink();
	Decoration createDecoration();
	StyledElement createStyledElement();
	DiagramsPackage getDiagramsPackage();
}
