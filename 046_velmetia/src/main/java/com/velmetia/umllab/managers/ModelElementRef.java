/*
 * EMF object contract for a labelled, tagged element tied to an owner model and a container node.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ModelElementRef extends EObject
{
	ItemDefinition getOwnerModel();

	void setOwnerModel(ItemDefinition value);

	String getLabel();

	void setLabel(String value);

	EList<String> getTags();

	ModelNode getContainer();
	void setContainer(ModelNode x);

	/**
	 * The interface has no setter for this flag.
	 */
	public boolean isDirty();
}
