/*
 * Declares an EMF object that holds one settable reference to a ModelPackage.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.ecore.EObject;

public interface PackageReference extends EObject {
	ModelPackage getPackageRef();
	void setPackageRef(ModelPackage value);
}
