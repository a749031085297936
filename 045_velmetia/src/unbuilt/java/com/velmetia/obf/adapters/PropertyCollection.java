package com.velmetia.obf.adapters;

import org.eclipse.uml2.uml.Property;

import com.velmetia.obf.adaptable.ElementAdapterKey;

/**
 * Collection of properties, returned when a qualifier set is adapted to ElementAdapterKey.
 */
public class PropertyCollection extends ElementAdapterKey<Property> {

	/**
	 * Fixed serial version keeps serialized instances compatible across class changes.
	 */
	private static final long serialVersionUID = -7059038932023880762L;

}
