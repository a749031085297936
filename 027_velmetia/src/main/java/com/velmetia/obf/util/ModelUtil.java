package com.velmetia.obf.util;

import com.velmetia.emf.util.UmlLabUtil;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * Finds the packages around model elements: the package a resource holds, the outermost package
 * of an element and its nearest package.
 */
public class ModelUtil {

	/**
	 * The first package among the contents of the resource, <code>null</code> for no resource or
	 * none.
	 */
	public static Package findRoot(Resource resource) {
		return resource == null ? null : UmlLabUtil.getRootPackage(resource);
	}

	/**
	 * The root package of the resource that holds the object, <code>null</code> if it is in none.
	 */
	public static Package findRoot(EObject object) {
		return findRoot(object.eResource());
	}

	/**
	 * The outermost package that nests the element (a package is its own root when nothing nests
	 * it), <code>null</code> if the element is in no package.
	 */
	public static Package getRootPackage(Element element) {
		Package root = element instanceof Package ? (Package) element : element.getNearestPackage();
		while (root != null && root.getNestingPackage() != null) {
			root = root.getNestingPackage();
		}
		return root;
	}

	/**
	 * The nearest package of the element (the element itself if it is a package).
	 */
	public static Package getPackage(Element element) {
		return element.getNearestPackage();
	}
}
