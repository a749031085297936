package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>UMLDiagramNode</b> (EClass "UMLDiagramNode").
 */
public interface ClassifierNode extends DiagramElement, DiagramNode {
	Generalization2 getContainment();
	void setContainment(Generalization2 value);
	EList<Generalization2> getContainments();
}
