package com.velmetia.obf.mapping;

import com.velmetia.obf.engine.MappingContext;
import com.velmetia.obf.engine.MappingHandler;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Package;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Type;

/**
 * Base of the mapping handlers that fill a package node with the members of its UML package.
 */
public abstract class PackageMapper extends MappingHandler {

	/**
	 * Maps the package's owned types and nested packages under the given parent (created where
	 * missing) and makes them the node's owned types and nested packages. Members mapped to
	 * another kind of node, and members the node already holds, are left as they are.
	 */
	protected void mapChildren(MappingContext context, org.eclipse.uml2.uml.Package umlPackage, EObject parent,
			Package diagramPackage) {
		for (Type type : umlPackage.getOwnedTypes()) {
			Object mapped = context.getMapped(type, parent, true);
			if (mapped instanceof Classifier2 && !diagramPackage.getOwnedTypes().contains(mapped)) {
				diagramPackage.getOwnedTypes().add((Classifier2) mapped);
			}
		}
		for (org.eclipse.uml2.uml.Package nested : umlPackage.getNestedPackages()) {
			Object mapped = context.getMapped(nested, parent, true);
			if (mapped instanceof Package && !diagramPackage.getNestedPackages().contains(mapped)) {
				diagramPackage.getNestedPackages().add((Package) mapped);
			}
		}
	}
}
