package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>StructuralNodeVisual</b> (EClass "StructuralNodeVisual").
 */
public interface OperationContainer extends NamedContainer {
	EList<OperationNode> getOperationsIn();
	EList<OperationNode> getOperationsOut();
}
