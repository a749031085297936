/*
 * Matches result nodes whose compartment, or any compartment above it, equals the given model,
 * walking parents until null. matches casts its argument to ResultNode, so other objects throw
 * ClassCastException.
 */
package com.velmetia.filter;

import com.velmetia.obf.model.CodegenModel;
import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.result.ResultNode;

public class ContainmentFilter implements ElementFilter {

	private final CodegenModel container;

	public ContainmentFilter(CodegenModel container) {
		this.container = container;
	}

	public boolean isInAncestry(ResultNode resNode) {
		Compartment ancestry = resNode.getCompartment();
		while (ancestry != null) {
			// the node's own compartment counts
			if (ancestry.equals(container)) {
				return true;
			}
			ancestry = ancestry.getParent();
		}
		return false;
	}

	@Override
	public boolean matches(Object result) {
		return isInAncestry((ResultNode) result);
	}

}
