package com.velmetia.obf.types;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * Picks from model elements those that a class diagram shows as nodes: the classifiers that a
 * package owns directly, and, if asked, the packages.
 */
public class TypeCollector {

	/**
	 * The classifiers among the objects whose owner is a package (nested classifiers are shown
	 * inside their owners), and the packages when <code>withPackages</code> is set; in the given
	 * order, each once.
	 */
	public static Collection<Element> collect(Collection<? extends EObject> objects, boolean withPackages) {
		Collection<Element> result = new LinkedHashSet<Element>();
		for (EObject object : objects) {
			if (object instanceof Package) {
				if (withPackages) {
					result.add((Package) object);
				}
			} else if (object instanceof Classifier && ((Classifier) object).getOwner() instanceof Package) {
				result.add((Classifier) object);
			}
		}
		return result;
	}
}
