package com.velmetia.obf.handlers;

import com.velmetia.codegen.util.CodegenUtils;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * As simple as it sounds. pluralize the name of the
 * object in the current context and assign it as the
 * bound value.
 *
 */
public class PluralNameGenerator extends AbstractHandler {

	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature, Value pattern, Variable registerName,
			InfoNode store, LoadState loadState, ResolverContext helper) {
		// Target and source are both the first feature node.
		Expressible target = (Expressible)feature.get(0);
		Expressible source = (Expressible)feature.get(0);

		// If the store already has a value for this key, nothing is assigned.
		if (store.getStore().hasKey(source.getCache()))
			return Collections.emptySet();

		// Only after the SIMPLE load state; before that the result is null.
		if (loadState.isAfter(LoadState.SIMPLE)) {
			SingleAssignment result = new SingleAssignment();
			result.setTarget(target);
			String sourceString = pattern.asString();
			// Only a name that pluralize changes is passed through singularize. A name pluralize
			// leaves as it is gets assigned unchanged.
			if (!sourceString.equals(CodegenUtils.pluralize(sourceString)))
				sourceString = CodegenUtils.singularize(sourceString);
			result.addAssignment(new StringValue(sourceString));
			return Collections.<Assignment> singleton(result);
		}

		return null;
	}

}
