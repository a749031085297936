/*
 * Package-level class handler factory that gives stereotypes their own handler type.
 */
package com.velmetia.obf.jz;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.ecore.EcoreClassHandler;
import com.velmetia.obf.ecore.PackageClassHandlerFactory;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Stereotype;

public class UmlPackageHandler extends PackageClassHandlerFactory {

	public UmlPackageHandler(DefaultFeatureAccessModule context, EPackage ePackage) {
		super(context, ePackage);
	}
	
	/* Overridden. */
	protected EcoreClassHandler createClassHandler(EClassifier eClassifier) {
		// Classifiers whose UML counterpart is a Stereotype get a StereotypeClassHandler, with the
		// classifier cast to EClass; all others get the default Ecore handler.
		NamedElement element = UmlHelper.findNamedElement(eClassifier);
		if (element instanceof Stereotype)
			return new StereotypeClassHandler((Stereotype) element, (EClass) eClassifier, getFeatureAccess(), this);
		return super.createClassHandler(eClassifier);
	}
}
