package com.velmetia.obf.labels;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Labels of model elements for lists and dialogs.
 */
public class LabelFormatter {

	private LabelFormatter() {
	}

	/**
	 * The element's name; an unnamed element is labelled by the name of its resource.
	 */
	public static String getLabel(NamedElement element) {
		String name = element.getName();
		if (name == null) {
			Resource resource = element.eResource();
			name = (resource == null) ? "" : resource.getURI().lastSegment();
		}
		return name;
	}

	/**
	 * The multiplicity text of the bounds, such as "1", "0..1", "1..*" or "*"; an upper bound of -1
	 * stands for "*".
	 */
	public static String formatMultiplicity(int lower, int upper) {
		String upperText = (upper == -1) ? "*" : String.valueOf(upper);
		if (lower == upper) {
			return upperText;
		}
		if (lower == 0 && upper == -1) {
			return "*";
		}
		return lower + ".." + upperText;
	}
}
