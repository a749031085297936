package com.velmetia.obf.treeutil;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;

/**
 * Gives the text of a template tree node for the optimizers' messages: an expression's own text,
 * any other node's description.
 */
public final class NodeFormatter {

	private NodeFormatter() {
	}

	public static String format(TreeNode node) {
		if (node instanceof Expressible) {
			return ((Expressible) node).toText();
		}
		return String.valueOf(node);
	}
}
