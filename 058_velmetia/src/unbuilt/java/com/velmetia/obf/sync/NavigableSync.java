/*
 * Copies a UML property's navigable flag onto its association-end shape, writing only when the two
 * differ.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import org.eclipse.uml2.uml.Property;

public class NavigableSync extends Handler {
	@Override
	public void apply(VisualElementAdapter upd) {
		// Both casts assume the mapping pairs a Property with an AssociationEnd.
		syncNavigable((Property)upd.getElement(), (AssociationEnd) upd.getDiagramItem());
	}

	protected void syncNavigable(Property property, AssociationEnd shape) {
		if ( shape.isNavigable() != property.isNavigable()) {
			shape.setNavigable( property.isNavigable());
		}
	}
}
