/*
 * A default-action handler that ignores every argument and always returns an empty set, so it
 * never yields assignments or null.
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

public class EmptyResultHandler
    extends AbstractHandler
implements DefaultActionHandler
{
    public Set<Assignment> handle(
            Object o, List<TreeNode> pList, Value value, Variable v,
            InfoNode info, LoadState loadState, ResolverContext context)
    {
        return Collections.emptySet();
    }
}
