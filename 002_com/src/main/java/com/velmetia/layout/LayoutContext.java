package com.velmetia.layout;

import com.velmetia.ast.TextNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.ast.TreeNode;

/**
 * Keeps the layout tree of one template engine: which template nodes produced which layout
 * nodes for the elements of type T, so that code details can be restored after a parse.
 *
 * @param <T> the type of the model elements the layout nodes belong to
 */
public interface LayoutContext<T> {

	void setEnabled(boolean value);

	void setDirty(T value, boolean dirty);

	void addElement(T elem);

	void clearAll();

	LayoutNode<T> getRootNode();

	void reset();

	int countNodes();

	LayoutNode<T> getNodeAt(int index);

	void bindNode(T object, TextNode node);

	void replaceNode(TreeNode oldNode, TreeNode newNode);

	void registerTextNode(TextNode node);

	void moveNode(TreeNode src, TreeNode dst);

	void setSourceNode(TreeNode node);

	void setTargetNode(TreeNode node);

	TreeNode getExpressionFor(LayoutNode<T> node);

	LayoutNode<T> getNodeFor(TreeNode expression);

	void flush();

	/**
	 * Drops the layout nodes that were made for the given template.
	 */
	void applyEdit(Template template);
}
