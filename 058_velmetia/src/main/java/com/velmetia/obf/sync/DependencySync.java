package com.velmetia.obf.sync;

import com.velmetia.diagrams.ClassifierShape;
import com.velmetia.diagrams.DependencyEdge;
import com.velmetia.obf.mapping.BindingOwner;
import com.velmetia.obf.mapping.ChangeNotifier;
import com.velmetia.obf.mapping.SyncContext;

import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class DependencySync extends BindingOwner {

	/**
	 * Points the edge at the shapes of the dependency's ends.
	 */
	@Override
	public void sync(ChangeNotifier upd) {
		SyncContext context = upd.getContext();
		Dependency dependency = (Dependency) upd.getElement();
		DependencyEdge edge = (DependencyEdge) upd.getShape();
		// Only the first client and the first supplier are used. An empty list leaves that end of
		// the edge as it was.
		if (!dependency.getClients().isEmpty()) {
			edge.setClient((ClassifierShape) context.findShape(
					(NamedElement) dependency.getClients().get(0),
					ClassifierShape.class));
		}
		if (!dependency.getSuppliers().isEmpty()) {
			edge.setSupplier((ClassifierShape) context.findShape(
					(NamedElement) dependency.getSuppliers().get(0),
					ClassifierShape.class));
		}
	}

}
