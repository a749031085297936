/*
 * Identifies one stored layout by the layout node to store it in and the model element it is
 * stored under, with an optional file base name. The constructor rejects a null node or element,
 * and equality and hashing use only those two parts, so keys can serve as map keys.
 */
package com.velmetia.obf.layout;

import org.eclipse.emf.ecore.EObject;

public class LayoutKey<T>{

	// store layout in this layoutNode
	private final LayoutNode<T> layoutNode;
	// store it under this element
	private final EObject element;
	// optional base name of a file
	private final String fileName;
	
	public LayoutKey(LayoutNode<T> layoutNode, EObject element, String fileName) {
		if (element == null)
		{
			throw new NullPointerException("Element is null");
		}
		if (layoutNode == null)
		{
			throw new NullPointerException("LayoutNode is null");
		}
		this.layoutNode = layoutNode;
		this.element = element;
		this.fileName = fileName;
	}
	
	/**
	 * fileName is left out, so keys with the same element and node but file names "A" and "B" are
	 * equal and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((element == null) ? 0 : element.hashCode());
		result = prime * result	+ ((layoutNode == null) ? 0 : layoutNode.hashCode());
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// LayoutKey.
		if (getClass() != obj.getClass())
			return false;
		LayoutKey<T> other = (LayoutKey<T>) obj;
		if (element == null) {
			if (other.element != null)
				return false;
		} else if (!element.equals(other.element))
			return false;
		if (layoutNode == null) {
			if (other.layoutNode != null)
				return false;
		} else if (!layoutNode.equals(other.layoutNode))
			return false;
		return true;
	}

	public LayoutNode<T> getLayoutNode() {
		return layoutNode;
	}

	public EObject getElement() {
		return element;
	}

	public String getFileName() {
		return fileName;
	}

}
