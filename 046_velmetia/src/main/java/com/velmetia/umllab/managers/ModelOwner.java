/*
 * EMF object holding one settable model node as its owned model.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.ecore.EObject;

public interface ModelOwner extends EObject
{
	ModelNode getOwnedModel();
	void setOwnedModel(ModelNode value);
}
