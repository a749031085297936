package com.velmetia.obf.adapters;

import com.velmetia.obf.adapters.NamedElementList;

import org.eclipse.uml2.uml.Property;

/**
 * A marker class used to make the NamedElementList work for Property attributes in a list.
 */
public class PropertyList extends NamedElementList<Property>
{
	/**
	 * Kept fixed so the serialized form of this key stays stable when the class is recompiled.
	 */
	private static final long serialVersionUID = -7059038932023880762L;
	// Marker class
}
