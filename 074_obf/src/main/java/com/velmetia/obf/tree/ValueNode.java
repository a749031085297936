package com.velmetia.obf.tree;

import org.eclipse.core.resources.IFile;

/**
 * Any node which carries a generic type value.
 * 
 * @param <T> The type of the carried content.
 * @see #setValue(Object)
 */
public abstract class ValueNode<T> extends LinkTreeNode {

	/**
	 * The value previously set using {@link #setValue(Object)}.
	 */
	private T value;

	/**
	 * Sets the value for this node.
	 * 
	 * @param value2 The new value to assign.
	 */
	public void setValue(final T value2) {
		// No checks: null is accepted and makes getValue report nothing set. Subclasses call this
		// from their constructors.
		value = value2;
	}

	/**
	 * Retrieves the value we have to be contained in this node.
	 * 
	 * @return The carried content or null, if none was previously set using
	 * {@link #setValue(Object)}.
	 * @see #setValue(Object)
	 */
	public T getValue() {
		// Subclasses dereference this without checks in getFile2 or toString.
		return value;
	}

	/**
	 * Returns the {@link IFile}, if defined by subclasses.
	 * 
	 * @return The {@link IFile} or null, if none is defined at
	 * the current level.
	 * @see #getValue()
	 */
	public abstract IFile getFile2();
}
