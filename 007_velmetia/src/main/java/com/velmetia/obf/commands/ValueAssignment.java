package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.SetHandler;
import com.velmetia.obf.handlers.MarkerHandler;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.uml.mapping.ElementBinding;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Assigns the resolved value into the resolver of a ElementBinding holder. The set-based variant
 * delegates here, ignoring the set.
 */
public class ValueAssignment extends AbstractHandler implements MarkerHandler, SetHandler {

    @Override
    @SuppressWarnings({"cast", "unchecked"})
    public Set<Assignment> handle(Object collection, List<TreeNode> params, Value value, Variable call, InfoNode env,
                                    LoadState scope, ResolverContext context) {
        // Only ElementBinding holders take the assignment. Null means this command does not apply.
        if (!(collection instanceof ElementBinding)) {
            return null;
        }
        // The value must be a ObjectValue; any other Value throws ClassCastException.
        Object resolved = ((ObjectValue) value).getValue();
        // ElementBinding values are never assigned, so the holder stays unchanged.
        if (resolved instanceof ElementBinding) {
            return null;
        }

        ElementBinding assignmentHolder = (ElementBinding) collection;
        ObjectValue assigned = assignmentHolder.getHolder();
        if (assigned != null) {
            assigned.setValue(resolved);
        }

        // Empty set means the assignment is done (or the holder had no resolver) and yields no
        // matches.
        return Collections.emptySet();
    }

    @Override
    public Set<Assignment> handle(Object collection, List<TreeNode> params, Value value, Set<ElementBinding> params1, Variable call,
                                           InfoNode env, LoadState scope, ResolverContext context) {
        return handle(collection, params, value, call, env, scope, context);
    }

}
