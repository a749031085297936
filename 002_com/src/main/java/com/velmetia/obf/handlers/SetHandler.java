/*
 * A handler contract whose handle variant also receives a set of pending ElementBindings alongside
 * the arguments, value, variable and context.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ElementBinding;

import java.util.List;
import java.util.Set;

public interface SetHandler
extends ActionHandler
{
    /**
     * The bindings may be null; AbstractClassifierHandler passes null when it is called without
     * them.
     */
    Set<Assignment> handle(
            Object match,
            List<TreeNode> context,
            Value value,
            Set<ElementBinding> bindings,
            Variable variable,
            InfoNode info,
            LoadState loadState,
            ResolverContext resolverContext
    );
}
