package com.velmetia.filter;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.result.ResultNode;

import java.util.Iterator;

/**
 * Matches result nodes where an element of the target template node sits in the node's
 * compartment or in any compartment above it.
 */
public class OwnedTargetFilter implements ElementFilter {

	private final TreeNode target;

	public OwnedTargetFilter(TreeNode target) {
		this.target = target;
	}

	public boolean containsTarget(final ResultNode c) {
		Compartment ancestor = c.getCompartment();
		while (ancestor != null) {
			Iterator iterator = ancestor.elementIterator();
			while (iterator.hasNext()) {
				// Template nodes are compared by reference, not by equals.
				if (((Element2) iterator.next()).getSymbol() == target) {
					return true;
				}
			}
			ancestor = ancestor.getParent();
		}
		return false;
	}

	@Override
	public boolean matches(Object elem) {
		// Non-ResultNode elements fail the cast with a ClassCastException.
		return containsTarget((ResultNode) elem);
	}

}
