/*
 * A plain tree node that dispatches itself to visitors and reports a class-wide GraphDisabler as
 * its factory; copy yields a fresh instance from newInstance.
 */
package com.velmetia.ast;

import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.GraphDisabler;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class DefaultNode extends TreeNode {
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so setFactory changes the factory reported by every DefaultNode at once; it is null
	 * until set.
	 */
	private static GraphDisabler factory;

	public static void setFactory(GraphDisabler factory) {
		DefaultNode.factory = factory;
	}

	@Override
	public AbstractRule<? extends TreeNode> getFactory() {
		return factory;
	}

	public <T extends Visitable> void accept(Visitor<T> visitor, T arg) {
		visitor.visit(this, arg);
	}

	public DefaultNode newInstance() {
		return new DefaultNode();
	}

	public TreeNode copy() {
		return newInstance();
	}
}
