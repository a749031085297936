package com.velmetia.obf.naming;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;

/**
 * Reads and writes the names of the model elements that the parser binds to a file path: a
 * package's path is the names of the packages from below the model down to it, joined by '/', as
 * the code generation lays out its folders ("shop/orders" for package orders in package shop of
 * the model).
 */
public final class NameAccess {

	private NameAccess() {
	}

	/**
	 * The element's name, or with asPath its path below the model; null for an element without a
	 * name.
	 */
	public static String getName(NamedElement element, boolean asPath) {
		String name = element.getName();
		if (name == null || name.isEmpty())
			return null;
		if (!asPath)
			return name;
		StringBuilder path = new StringBuilder(name);
		Package parent = element.getNearestPackage() == element ? ((Package) element).getNestingPackage()
				: element.getNearestPackage();
		// the model itself, the package that nests no other, is not part of the path
		while (parent != null && parent.getNestingPackage() != null) {
			path.insert(0, parent.getName() + "/");
			parent = parent.getNestingPackage();
		}
		return path.toString();
	}

	/**
	 * Names a package after the last segment of a name or path; the model, which is not part of a
	 * path, and a type, which its code names, keep their own names.
	 */
	public static void setName(NamedElement element, String name) {
		if (element instanceof Package && ((Package) element).getNestingPackage() != null)
			element.setName(name.substring(name.lastIndexOf('/') + 1));
	}
}
