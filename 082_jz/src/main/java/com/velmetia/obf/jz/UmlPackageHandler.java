package com.velmetia.obf.jz;

import com.velmetia.features.i;
import com.velmetia.obf.jr.d;
import com.velmetia.obf.jr.e;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Stereotype;

public class UmlPackageHandler extends d {

	public UmlPackageHandler(i context, EPackage ePackage) {
		super(context, ePackage);
	}
	
	/* Overridden. */
	protected e c(EClassifier eClassifier) {
		// A classifier that maps back to a UML stereotype gets a StereotypeClassHandler. Every
		// other classifier, including one with no UML element, takes the inherited path.
		NamedElement element = UmlHelper.findNamedElement(eClassifier);
		if (element instanceof Stereotype)
			return new StereotypeClassHandler((Stereotype) element, (EClass) eClassifier, ajx(), this);
		return super.c(eClassifier);
	}
}
