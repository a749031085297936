/*
 * Binds the call receiver to the incoming name with its first character changed: lowerFirstChar is
 * used when camel is set, upFirstChar otherwise.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.codegen.util.CodegenUtils;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.assignment.Assignment;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Translation function which converts the case of names, using camel case if so configured.
 */
public class NameCaseTransformer extends AbstractHandler {

    /**
     * Set once at construction; it picks which of the two case helpers applies.
     */
    private final boolean camel;

    public NameCaseTransformer(boolean camelCase) {
        this.camel = camelCase;
    }

	@Override
	public Set<Assignment> handle(Object coll, List<TreeNode> params, Value value, Variable call, InfoNode env,
                                    LoadState scope, ResolverContext context) {
        Expressible callOp = call.getReceiver();

		// If the store already holds the receiver's cache, nothing new is bound and the call
		// counts as handled.
		if (env.getStore().hasKey(callOp.getCache())) {
			return Collections.emptySet();
		}

        // Before the load state passes SIMPLE, null is returned, so the command does not apply
        // yet.
        if (scope.isAfter(LoadState.SIMPLE)) { // data model translation
            // The value is read as a string, whatever its Value type.
            String nameToBeTransformed = value.asString();
            SingleAssignment m = new SingleAssignment();
            m.setTarget(callOp);
            m.addAssignment(new StringValue(camel ? CodegenUtils.lowerFirstChar(
                    nameToBeTransformed) : CodegenUtils.upFirstChar(nameToBeTransformed)));
    
            return Collections.singleton((Assignment) m);
        }
        return null;
	}
}
