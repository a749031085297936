/*
 * Tree node holding an element category, which has no file of its own, so getFile2 gives null.
 */
package com.velmetia.obf.tree;

import com.velmetia.linking.ElementType;

import org.eclipse.core.resources.IFile;

/**
 * Node carrying a link end category.
 */
public class CategoryNode extends ValueNode<ElementType> {

	public CategoryNode(final ElementType type) {
		setValue(type);
	}

	@Override
	public IFile getFile2() {
		return null;
	}

	@Override
	public String toString() {
		// A node built with a null category throws here.
		return getValue().toString();
	}
}
