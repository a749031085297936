package com.velmetia.obf.sync;

import com.velmetia.diagrams.PropertyShape;
import com.velmetia.obf.mapping.BindingOwner;
import com.velmetia.obf.mapping.ChangeNotifier;

import org.eclipse.uml2.uml.Property;

public class NavigableSync extends BindingOwner {
	@Override
	public void sync(ChangeNotifier upd) {
		syncNavigable((Property)upd.getElement(), (PropertyShape) upd.getShape());
	}

	protected void syncNavigable(Property property, PropertyShape shape) {
		// Writes navigability only when it differs from the shape's, which avoids a redundant set.
		if ( shape.isNavigable() != property.isNavigable()) {
			shape.setNavigable( property.isNavigable());
		}
	}
}
