package com.velmetia.ast;

/**
 * Marker for the else-if and else branches of an {@link IfStatement}: a block they hold continues
 * after the if statement, one level further up.
 */
public interface NamedNode {

	TreeNode getParent();
}
