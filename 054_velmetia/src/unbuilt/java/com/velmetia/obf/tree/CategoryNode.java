package com.velmetia.obf.tree;

import com.velmetia.linking.ElementType;

import org.eclipse.core.resources.IFile;

/**
 * A class representing a category for a set of {@link PathNode}s it aggregates
 */
public class CategoryNode extends ContentNode<ElementType> {

	/**
	 * A PathNode under this node reads this category to decide how its path is turned into a file.
	 */
	public CategoryNode(ElementType category) {
		setContent(category);
	}
	
	@Override
	public IFile getIFile() {
		return null; // category-nodes don't contain a file itself
	}

	@Override
	public String toString() {
		return getContent().toString();
	}
}
