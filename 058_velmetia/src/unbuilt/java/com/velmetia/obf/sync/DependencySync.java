/*
 * Points a diagram dependency edge at the shapes of its UML dependency's first client and first
 * supplier, which are looked up through the mapper.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;
import com.velmetia.diagrams.mapper.DiagramMapper;

import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class DependencySync extends Handler {

	@Override
	public void apply(VisualElementAdapter upd) {
		DiagramMapper context = upd.getMapping();
		Dependency dependency = (Dependency) upd.getElement();
		com.velmetia.diagrams.Dependency edge = (com.velmetia.diagrams.Dependency) upd.getDiagramItem();
		// An empty clients or suppliers list leaves that end of the edge unchanged.
		if (!dependency.getClients().isEmpty()) {
			edge.setFromElement((DiagramElement) context.findVisual(
					(NamedElement) dependency.getClients().get(0),
					DiagramElement.class));
		}
		if (!dependency.getSuppliers().isEmpty()) {
			edge.setToElement((DiagramElement) context.findVisual(
					(NamedElement) dependency.getSuppliers().get(0),
					DiagramElement.class));
		}
	}

}
