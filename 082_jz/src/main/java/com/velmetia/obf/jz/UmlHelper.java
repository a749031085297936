/*
 * Static helpers on top of UMLUtil that map between UML and Ecore and apply profiles at the top
 * package of an element's containment tree. getOwningPackage finds that top package, and both
 * apply methods apply a profile there only when it is not already applied.
 */
package com.velmetia.obf.jz;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

public class UmlHelper extends UMLUtil {

	public static NamedElement findNamedElement(ENamedElement element) {
		return UMLUtil.getNamedElement(element);
	}

	public static EClassifier findEClassifier(Type type) {
		// When UMLUtil finds no EClassifier, a type inside a profile is looked up through the
		// profile's definition; otherwise null is returned.
		EClassifier eClassifier = UMLUtil.getEClassifier(type);
		if (eClassifier == null) {
			Profile profile = (Profile) getOwningElement(type, UMLPackage.Literals.PROFILE, true);
			if (profile != null)
				eClassifier = (EClassifier) profile.getDefinition(type);
		}
		return eClassifier;
	}

	public static Package getOwningPackage(Element element) {
		if (element == null)
			return null;
		Package root = null;
		// A package starts the climb from itself; any other element starts from its nearest owning
		// package.
		if (element instanceof Package)
			root = (Package) element;
		else	
			root = (Package) getOwningElement(element, UMLPackage.Literals.PACKAGE, true);
		if (root == null)
			return null;
		Package parent = null;
		int count = 0;
		do {
			parent = (Package) getOwningElement(root, UMLPackage.Literals.PACKAGE, true);
			if (parent != null)
				root = parent;
			count++;
			// Guards against endless climbing: the 10000th lookup throws even if it found no
			// parent.
			if (count < 10000)
				continue;
			throw new IllegalStateException(
					"There is a cycle in the containment hierarchy of " + element);
		} while (parent != null);
		return root;
	}

	public static void applyStereotypeProfile(Stereotype stereotype, Element element) {
		Profile stereoProfile = stereotype.getProfile();
		Package rootPackage = getOwningPackage(element);
		if (rootPackage != null)
			if (!rootPackage.getAppliedProfiles().contains(stereoProfile))
				rootPackage.applyProfile(stereoProfile);
	}
	
	public static void applyClassProfile(EClass eClass, Element element) {
		EPackage ePackage = eClass.getEPackage();
		// Walks to the outermost Ecore package, since the profile is looked up from it.
		while (ePackage.getESuperPackage() != null)
			ePackage = ePackage.getESuperPackage();
		Profile classProfile = UMLUtil.getProfile(ePackage, element);
		Package rootPackage = getOwningPackage(element);
		if (rootPackage != null)
			if (!rootPackage.getAppliedProfiles().contains(classProfile))
				rootPackage.applyProfile(classProfile); 
	}
}
