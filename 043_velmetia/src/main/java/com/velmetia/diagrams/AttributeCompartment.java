package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

/**
 * The model object <b>StereotypedItem</b> (EClass "StereotypedItem").
 */
public interface AttributeCompartment extends DiagramObject {
	EList<NamedAttribute> getAdornments();
}
