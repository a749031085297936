/*
 * Records the pattern's string value in the store's value map under a fixed key and returns an
 * empty set.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/*
 * Stores the pattern's string value as the internal path prefix.
 */
public class PathPrefixSetter extends AbstractHandler {

	public static final String PATH_PREFIX_KEY = "$internalPathPrefix$"; //$NON-NLS-1$
	
	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature,
			Value pattern, Variable registerName, InfoNode store,
			LoadState loadState, ResolverContext helper) {
		// Reusing the same key means a later call replaces the earlier prefix; subject and feature
		// are not consulted.
		store.getValues().put(PATH_PREFIX_KEY, pattern.asString());
		return Collections.emptySet();
	}

}
