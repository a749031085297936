package com.velmetia.obf.mapping;

import com.velmetia.obf.engine.MappingContext;
import com.velmetia.obf.engine.MappingTask;
import com.velmetia.uml.diagrams.classifier.Package2;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

public class PackageMapper2 extends PackageMapper {
	@Override
	public void map(MappingTask task) {
		Package2 diagramPackage = findPackageDiagram(task.getContext(), task
				.getElement());
		if (diagramPackage != null) {
			EObject modelElement = diagramPackage.getModelElement();
			if (diagramPackage != null && modelElement != null) {
				mapChildren(task.getContext(),
						(org.eclipse.uml2.uml.Package) modelElement, task
								.getParentObject(), diagramPackage);
			}
		}
	}

	/**
	 * Returns null unless the element is a NamedElement whose namespace is a UML package with a
	 * Package2 mapping.
	 */
	private Package2 findPackageDiagram(MappingContext context, EObject element) {
		Package2 result = null;
		if (element instanceof NamedElement) {
			Namespace namespace = ((NamedElement) element).getNamespace();
			if (namespace instanceof org.eclipse.uml2.uml.Package) {
				result = (Package2) context.getMapped(namespace,
						Package2.class);
			}
		}
		return result;
	}
}
