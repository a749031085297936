package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

import java.util.List;
import java.util.Set;

/**
 * Handler for an action that modifies the current element
 * based on a matched value.
 * 
 */
public interface ActionHandler {
	/**
	 * Handle the action.
	 * 
	 * @param subject the current object to be modified
	 * @param feature the context element
	 * @param pattern the current value
	 * @param registerName the name of the variable to set
	 * @param registers the current set of variables and names
	 * @param loadState the current level of model completion
	 * @param helper the algorithm's implementation
	 * @return the set of assignments for parents to absorb
	 */
	public Set<Assignment> handle(Object subject, List<TreeNode> feature,
			Value pattern, Variable registerName, InfoNode registers,
			LoadState loadState, ResolverContext helper);
}
