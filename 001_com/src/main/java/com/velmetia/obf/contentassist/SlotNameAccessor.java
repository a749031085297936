package com.velmetia.obf.contentassist;

import com.velmetia.obf.matching.PatternFilter;

import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.StructuralFeature;

/**
 * Gives pattern matching a name for Slot elements: the name of the slot's defining feature, or
 * null when it has none.
 */
public class SlotNameAccessor implements PatternFilter.Accessor<Slot> {

	public String getSlotName(Slot element) {
		StructuralFeature property = element.getDefiningFeature();
		if (property != null) {
			return property.getName();
		}
		return null;
	}

	public Class<Slot> getType() {

		return Slot.class;
	}

	public String getName(Object element) {
		// The cast is unchecked, so callers must pass only the Slot type that getType reports.
		return getSlotName((Slot) element);
	}

}
