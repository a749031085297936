/*
 * Decides which model content a validation client applies to by comparing namespace URIs with
 * ModelUtils.getNsUri(). A package matches on its own URI, a class matches on its package or any
 * supertype's package, and any other object matches through its class. A null package, class or
 * object never matches.
 */
package com.velmetia.umllab.validation;

import com.velmetia.obf.problem.ModelUtils;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.validation.model.IClientSelector;

// selects packages, classes and objects that belong to the model's own package
public final class UmlClientSelector implements IClientSelector 
{
	public boolean selects(Object object) {
		// Packages and classes are EObjects as well, so they are tested first; otherwise an EClass
		// would be judged by its metaclass rather than by its own package.
		if (object instanceof EPackage) {
			return matchesPackage((EPackage) object);
		} else if (object instanceof EClass) {
			return matchesClass((EClass) object);
		} else if (object instanceof EObject) {
			return matchesObject((EObject) object);
		} else {
			return false;
		}
	}
	
	public boolean matchesPackage(EPackage package_) {
		if (package_ != null && ModelUtils.getNsUri().equals(package_.getNsURI())) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean matchesClass(EClass eClass) 
	{
		boolean result = false;
		
		if (eClass == null) {
			result = false;
		} else if (matchesPackage(eClass.getEPackage())) {
			result = true;
		} else {
			for (EClass superType : eClass.getEAllSuperTypes()) {
				if (matchesPackage(superType.getEPackage())) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	public boolean matchesObject(EObject eObject) 
	{
		boolean result = false;
		
		if (eObject == null) {
			result = false;
		} else if (matchesClass(eObject.eClass())) {
			result = true;
		}
		
		return result;
	}
}
