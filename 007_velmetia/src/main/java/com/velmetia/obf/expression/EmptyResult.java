package com.velmetia.obf.expression;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * The node the template translator puts where an element gives no result: an expansion that
 * failed, an expand with no matching definition, a fail call. It holds nothing and no step
 * visits it.
 */
public class EmptyResult extends TreeNode {
	private static final long serialVersionUID = 1L;

	@Override
	public <T extends Visitable> void accept(Visitor<T> visitor, T data) {
		// Nothing to visit.
	}

	@Override
	public TreeNode copy() {
		return new EmptyResult();
	}
}
