/*
 * Copies a UML property's aggregation onto its association-end shape. apply casts the adapter's
 * element and diagram item and passes them to syncAggregation, which turns the enum value into an
 * AggregationKind and writes it only when the shape differs.
 */
package com.velmetia.obf.sync;

import com.velmetia.diagrams.AggregationKind;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import org.eclipse.uml2.uml.Property;

public class AggregationSync extends Handler {
	@Override
	public void apply(VisualElementAdapter upd) {
		// Both casts throw ClassCastException unless the element is a Property and the item an
		// AssociationEnd.
		syncAggregation((Property)upd.getElement(), 
			(AssociationEnd) upd.getDiagramItem());
	}

	protected void syncAggregation(Property property, AssociationEnd shape) {
		// Stays null for any value outside 0 to 2; a value of 1, for example, gives SHARED.
		AggregationKind kind = null;
		// UML aggregation values: 0 none, 1 shared, 2 composite
		switch (property.getAggregation().getValue()) {
			case 0:
				kind = AggregationKind.NONE;
				break;
			case 1:
				kind = AggregationKind.SHARED;
				break;
			case 2:
				kind = AggregationKind.COMPOSITE;
				break;
		}
		// Writes only on change, which avoids a redundant set.
		if ( shape.getAggregationKind() != kind) {
			shape.setAggregationKind(kind);
		}
	}
}
