package com.velmetia.obf.naming;

import org.eclipse.uml2.uml.NamedElement;

/**
 * Reads and writes the names of the model elements that the parser binds to a file.
 */
public final class NameAccess {

	private NameAccess() {
	}

	/**
	 * The element's name; an element without one (null or empty) gives null when
	 * nullIfUnnamed is set, else the empty string.
	 */
	public static String getName(NamedElement element, boolean nullIfUnnamed) {
		String name = element.getName();
		if (name == null || name.isEmpty())
			return nullIfUnnamed ? null : "";
		return name;
	}

	public static void setName(NamedElement element, String name) {
		element.setName(name);
	}
}
