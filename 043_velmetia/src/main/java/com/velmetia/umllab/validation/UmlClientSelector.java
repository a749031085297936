package com.velmetia.umllab.validation;

import com.velmetia.emf.util.UmlLabUtil;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.validation.model.IClientSelector;

/**
 * A constraint-client selector that selects UML packages, classes and objects.
 */
public final class UmlClientSelector implements IClientSelector {
	
	@Override
	public boolean selects(Object object) {
		// EPackage and EClass are themselves EObjects, so they must be tested before the EObject
		// branch, or they would be judged by their Ecore metaclass.
		if (object instanceof EPackage) {
			return isUmlPackage((EPackage) object);
		}
		if (object instanceof EClass) {
			return isUmlClass((EClass) object);
		}
		if (object instanceof EObject) {
			return isUmlObject((EObject) object);
		}
		return false;
	}

	/** Determines whether the specified package is a UML package. */
	public boolean isUmlPackage(EPackage pkg) {
		return (pkg != null) && UmlLabUtil.getUmlNsUri().equals(pkg.getNsURI());
	}

	/** Determines whether the specified class or one of its super types is a UML class. */
	public boolean isUmlClass(EClass clazz) {
		if (clazz == null) {
			return false;
		}
		if (isUmlPackage(clazz.getEPackage())) {
			return true;
		}
		// A class from another package counts when any supertype comes from the UML package.
		for (EClass sup : clazz.getEAllSuperTypes()) {
			if (isUmlPackage(sup.getEPackage())) {
				return true;
			}
		}
		return false;
	}

	/** Determines whether the specified object is a UML object. */
	public boolean isUmlObject(EObject object) {
		return (object != null) && isUmlClass(object.eClass());
	}
}
