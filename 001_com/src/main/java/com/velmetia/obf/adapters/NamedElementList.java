package com.velmetia.obf.adapters;

import java.util.LinkedList;

import org.eclipse.uml2.uml.NamedElement;

/**
 * Strong-typed linked list for NamedElement-derived objects
 */
public class NamedElementList<T extends NamedElement> extends LinkedList<T> {
	
	/**
	 * LinkedList is Serializable, so a fixed id keeps previously serialized lists readable.
	 */
	private static final long serialVersionUID = -7059038932023880762L;

	
}
