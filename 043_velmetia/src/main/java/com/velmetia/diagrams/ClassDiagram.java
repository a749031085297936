package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>BorderDecorationContainer</b> (EClass "BorderDecorationContainer").
 */
public interface ClassDiagram extends ClassifierNode {
	AssociationEnd getConnectionLabel();
	EList<DiagramContainer> getItems();
}
