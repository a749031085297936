/*
 * Models one Xpand definition as a leaf in a style tree, tagged with the style name it belongs to.
 * getValue hands out the wrapped definition, and an empty child array marks the node as a leaf.
 */
package com.velmetia.obf.template;

import com.velmetia.obf.tree.StyleNamed;
import com.velmetia.obf.tree.TreeNode;
import org.eclipse.internal.xpand2.model.XpandDefinition;

public class XpandTemplate implements TreeNode, StyleNamed {
	private final XpandDefinition xpandDefinition;
	private final TreeNode parent;
	private final String style;

	XpandTemplate(XpandDefinition xpandDefinition, String style, TreeNode parent) {
		this.xpandDefinition = xpandDefinition;
		this.style = style;
		this.parent = parent;
	}

	@Override
	public TreeNode[] getChildNodes() {
		return new TreeNode[]{};
	}
	
	@Override
	public TreeNode getParentNode() {
		return parent;
	}
	
	/**
	 * Delegates up the chain of parents, so every template needs a non-null parent.
	 */
	@Override
	public TreeNode getRootNode() {
		return parent.getRootNode();
	}

	public XpandDefinition getDefinition() {
		return xpandDefinition;
	}
	@Override
	public String getStyleName() {
		return style;
	}
	@Override
	public String toString() {
		return new StringBuilder("Template[ ").append(xpandDefinition.getName())
			.append(" style ").append(style).append(" ]").toString();
	}
	@Override
	public Object getValue() {
		return getDefinition();
	}
}
