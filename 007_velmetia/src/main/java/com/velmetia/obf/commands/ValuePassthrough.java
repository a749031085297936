package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.assignment.Assignment;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Translation function which assigns its value to its call operand (node)
 */
public class ValuePassthrough extends AbstractHandler {

	@Override
	public Set<Assignment> handle(Object coll, List<TreeNode> params, Value value, Variable call, InfoNode env,
                                    LoadState scope, ResolverContext context) {
        // The call operand must be an Expressible.
        Expressible callOp = call.getReceiver();
        
        if (env.getStore().hasKey(callOp.getCache())) {
			// node is referenced in another match
			return Collections.emptySet();
		}

        // Only matched in DATA_MODEL scope; otherwise null.
        if (scope.isAfter(LoadState.SIMPLE)) {
            SingleAssignment match = new SingleAssignment();
            match.setTarget(callOp);
            // The incoming Value instance itself becomes the result, unchanged.
            match.addAssignment(value);

            return Collections.singleton((Assignment) match);
        }
        return null;
	}
}
