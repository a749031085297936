/*
 * Keeps a shape's outgoing dependency edges in step with the client dependencies of its UML
 * element. Each plain Dependency or Usage whose first supplier has a shape on the diagram gets an
 * edge, which is found or created through the mapper. Outgoing edges not produced in this pass are
 * removed. The produced edges are then added to the shape's outgoing list.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;
import com.velmetia.diagrams.mapper.DiagramMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

public class ClientDependencySync extends Handler {

	@Override
	public void apply(VisualElementAdapter upd) {
		DiagramMapper context = upd.getMapping();
		NamedElement element = (NamedElement) upd.getElement();
		DiagramElement shape = (DiagramElement) upd.getDiagramItem();

		Collection updatedEdges = new ArrayList();
		for (Iterator i = element.getClientDependencies().iterator(); i
				.hasNext();) {
			Dependency dependency = (Dependency) i.next();
			// Exact eClass comparison admits only Dependency and Usage themselves, not subclasses
			// such as Abstraction.
			if (dependency.eClass() == UMLPackage.eINSTANCE.getDependency() || dependency.eClass() == UMLPackage.eINSTANCE.getUsage()) {
				EList ends = dependency.getSuppliers();
				if (ends.size() > 0) {
					// Only the first supplier counts. A dependency whose supplier has no shape on
					// this diagram gets no edge, and any edge it had is discarded below.
					DiagramElement end = (DiagramElement) context
							.findVisual((NamedElement) ends.get(0),
									DiagramElement.class);
					if (end != null) {
						com.velmetia.diagrams.Dependency dependencyEdge = (com.velmetia.diagrams.Dependency) context
								.findExisting(dependency, context.getDiagram());
						if (dependencyEdge == null) {
							dependencyEdge = (com.velmetia.diagrams.Dependency) context
									.getOrCreateElement(dependency, context.getDiagram());
						}
						updatedEdges.add(dependencyEdge);
					}
				}
			}
		}
		
		Collection discards = new ArrayList();
		// Every outgoing edge is cast to the diagram Dependency type, so the shape's outgoing list
		// must hold only dependency edges or a ClassCastException follows.
		for (Iterator i = shape.getOutgoing().iterator(); i.hasNext();) {
			com.velmetia.diagrams.Dependency cShape = (com.velmetia.diagrams.Dependency) i
					.next();
			if (!updatedEdges.contains(cShape)) {
				discards.add(cShape);
			}
		}
		for (Iterator i = discards.iterator(); i.hasNext();) {
			com.velmetia.diagrams.Dependency cShape = (com.velmetia.diagrams.Dependency) i.next();
			upd.getMapping().removeVisual(cShape);
		}
		
		if (!updatedEdges.isEmpty()) {
			shape.getOutgoing().addAll(updatedEdges);
		}
	}

}
