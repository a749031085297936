package com.velmetia.obf.sync;

import com.velmetia.diagrams.ClassifierShape;
import com.velmetia.diagrams.DependencyEdge;
import com.velmetia.obf.mapping.BindingOwner;
import com.velmetia.obf.mapping.ChangeNotifier;
import com.velmetia.obf.mapping.SyncContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

public class ClientDependencySync extends BindingOwner {

	@Override
	public void sync(ChangeNotifier upd) {
		SyncContext context = upd.getContext();
		NamedElement element = (NamedElement) upd.getElement();
		ClassifierShape shape = (ClassifierShape) upd.getShape();

		Collection updatedEdges = new ArrayList();
		for (Iterator i = element.getClientDependencies().iterator(); i
				.hasNext();) {
			Dependency dependency = (Dependency) i.next();
			// Exact class match: only plain dependencies and usages get an edge here, not
			// subclasses such as abstractions or realizations.
			if (dependency.eClass() == UMLPackage.eINSTANCE.getDependency() || dependency.eClass() == UMLPackage.eINSTANCE.getUsage()) {
				EList ends = dependency.getSuppliers();
				if (ends.size() > 0) {
					ClassifierShape end = (ClassifierShape) context
							.findShape((NamedElement) ends.get(0),
									ClassifierShape.class);
					// An edge is kept or created only when the first supplier has a shape on this
					// diagram; an existing edge is reused.
					if (end != null) {
						DependencyEdge dependencyEdge = (DependencyEdge) context
								.findEdge(dependency, context.getDiagram());
						if (dependencyEdge == null) {
							dependencyEdge = (DependencyEdge) context
									.createEdge(dependency, context.getDiagram());
						}
						updatedEdges.add(dependencyEdge);
					}
				}
			}
		}
		
		// Edges not kept above are collected first and removed afterwards, so the list is not
		// changed while it is iterated.
		Collection discards = new ArrayList();
		for (Iterator i = shape.getDependencyEdges().iterator(); i.hasNext();) {
			DependencyEdge cShape = (DependencyEdge) i
					.next();
			if (!updatedEdges.contains(cShape)) {
				discards.add(cShape);
			}
		}
		for (Iterator i = discards.iterator(); i.hasNext();) {
			DependencyEdge cShape = (DependencyEdge) i.next();
			upd.getContext().removeShape(cShape);
		}
		
		// After the discards, every current edge is added to the shape.
		if (!updatedEdges.isEmpty()) {
			shape.getDependencyEdges().addAll(updatedEdges);
		}
	}

}
