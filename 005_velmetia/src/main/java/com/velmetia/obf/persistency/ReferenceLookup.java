/*
 * Finds a reference given as Class::feature among all structural features of an object's EClass,
 * accepting only a class that lives in the persistency package.
 */
package com.velmetia.obf.persistency;

import java.util.StringTokenizer;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class ReferenceLookup {

	public static EReference findReference(final EObject source, final String qualifiedSuffix) {

		// StringTokenizer treats each ':' as a delimiter, so "Override::overridden" yields
		// Override and overridden. Fewer than two tokens throws NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(qualifiedSuffix, "::");
		String className = tokenizer.nextToken(), featureName = tokenizer.nextToken();

		EReference found = null;

		for (EStructuralFeature feature : source.eClass().getEAllStructuralFeatures()) {
			EClass containingClass = feature.getEContainingClass();

			if (feature instanceof EReference) {
				if (featureName.equals(feature.getName())
						&& className.equals(containingClass.getName())
						&& PersistencyConstants.NS_URI.equals(containingClass
								.getEPackage().getNsURI())) {
					// There is no break, so if several features match, the last one found is
					// returned. If none match, the result is null.
					found = (EReference) feature;
				}

			}

		}
		return found;
	}

}
