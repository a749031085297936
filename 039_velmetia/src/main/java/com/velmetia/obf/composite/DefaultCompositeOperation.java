/*
 * Handler for a composite operation whose handle method ignores every argument and request,
 * producing no assignments.
 */
package com.velmetia.obf.composite;

import com.velmetia.obf.lattice.Value;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.handlers.AbstractHandler;

import java.util.List;
import java.util.Set;

public class DefaultCompositeOperation extends AbstractHandler{

	public Set<Assignment> handle(Object op, List<TreeNode> args,
			Value request, Variable result, InfoNode cp,
			LoadState mode, ResolverContext report) {
		// Returns null, not an empty set, on every call, whatever the request type or arguments.
		return null;
	}	
}
