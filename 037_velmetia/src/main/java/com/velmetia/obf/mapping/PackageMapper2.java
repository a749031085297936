/*
 * Re-maps the children of the UML package that owns the task's element into the task's parent
 * object, using the diagram Package that the context holds for that owner.
 */
package com.velmetia.obf.mapping;

import com.velmetia.obf.engine.MappingContext;
import com.velmetia.obf.engine.MappingTask;
import com.velmetia.uml.diagrams.classifier.Package;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

public class PackageMapper2 extends PackageMapper {
	@Override
	public void map(MappingTask task) {
		// When the owner is not a package, or has no Package mapping, nothing happens and the
		// diagram stays untouched.
		Package diagramPackage = findPackageDiagram(task.getContext(), task
				.getElement());
		if (diagramPackage != null) {
			EObject modelElement = diagramPackage.getModelElement();
			if (diagramPackage != null && modelElement != null) {
				// The model element is cast to a UML package, so the diagram package must wrap
				// one; mapChildren is inherited from PackageMapper.
				mapChildren(task.getContext(),
						(org.eclipse.uml2.uml.Package) modelElement, task
								.getParentObject(), diagramPackage);
			}
		}
	}

	/**
	 * Returns null unless the element is a NamedElement whose namespace is a UML package with a
	 * Package mapping.
	 */
	private Package findPackageDiagram(MappingContext context, EObject element) {
		Package result = null;
		if (element instanceof NamedElement) {
			Namespace namespace = ((NamedElement) element).getNamespace();
			if (namespace instanceof org.eclipse.uml2.uml.Package) {
				result = (Package) context.getMapped(namespace,
						Package.class);
			}
		}
		return result;
	}
}
