/*
 * An element holding lists of text nodes and dividers.
 */
package com.velmetia.diagrams;

import org.eclipse.emf.common.util.EList;

public abstract interface Compartments extends Element2
{
	EList<TextNode> getTextNodes();
	EList<Divider> getDividers();
}
