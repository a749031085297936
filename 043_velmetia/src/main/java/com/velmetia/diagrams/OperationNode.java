package com.velmetia.diagrams;


/**
 * The model object <b>StructuralConnectionVisual</b> (EClass "StructuralConnectionVisual").
 */
public interface OperationNode extends Cell, NamedNode {
	OperationContainer getParameters();
	OperationContainer getReturnParameters();
	AssociationEnd getOwnerLink();
	AssociationEnd getTypeLink();
}
