package com.velmetia.obf.uml;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Helpers for UML elements.
 */
public final class ElementUtil {
	private ElementUtil() {
	}

	/**
	 * The outermost package that contains the element, or the element itself when it is a package
	 * outside any package; null for an element outside any package.
	 */
	public static org.eclipse.uml2.uml.Package getPackage(Element element) {
		org.eclipse.uml2.uml.Package result = null;
		for (EObject next = element; next != null; next = next.eContainer()) {
			if (next instanceof org.eclipse.uml2.uml.Package) {
				result = (org.eclipse.uml2.uml.Package) next;
			}
		}
		return result;
	}

	/**
	 * Applies the profile of the stereotype to the outermost package of the element, unless it is
	 * applied there already, so that the stereotype can be applied to the element. Does nothing
	 * for a null stereotype.
	 */
	public static void ensureStereotype(Stereotype stereotype, Element element) {
		if (stereotype == null) {
			return;
		}
		Profile profile = stereotype.getProfile();
		org.eclipse.uml2.uml.Package pkg = getPackage(element);
		if (profile != null && pkg != null && !pkg.isProfileApplied(profile)) {
			pkg.applyProfile(profile);
		}
	}
}
