/*
 * Declares an EMF object holding a string value, a label list, ResourceFilter settings and a link
 * to its parent ModelPackage.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Diagram extends EObject {
	ResourceFilter getSettings();
	void setSettings(ResourceFilter value);
	String getValue();
	void setValue(String value);
	EList<String> getLabels();
	ModelPackage getParentPackage();
	void setParentPackage(ModelPackage value);
	boolean update();
	
}
