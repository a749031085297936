/*
 * EMF object that exposes a list of resource set holders and has no setter for it.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ModelSetOwner extends EObject
{
	public EList<ResourceSetHolder> getModelSets();
}
