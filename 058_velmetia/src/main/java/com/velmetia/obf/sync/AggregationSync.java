package com.velmetia.obf.sync;

import com.velmetia.diagrams.AggregationKind;
import com.velmetia.diagrams.PropertyShape;
import com.velmetia.obf.mapping.BindingOwner;
import com.velmetia.obf.mapping.ChangeNotifier;

import org.eclipse.uml2.uml.Property;

public class AggregationSync extends BindingOwner {
	@Override
	public void sync(ChangeNotifier upd) {
		syncAggregation((Property)upd.getElement(), 
			(PropertyShape) upd.getShape());
	}

	protected void syncAggregation(Property property, PropertyShape shape) {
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
