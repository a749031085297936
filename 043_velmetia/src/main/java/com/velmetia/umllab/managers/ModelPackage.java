/*
 * Extends ModelReference with a ManagedModel category, string tags and a list of EObject members.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ModelPackage extends ModelReference {
	ManagedModel getCategory();
	void setCategory(ManagedModel value);
	EList<String> getTags();
	EList<EObject> getMembers();
}
