/*
 * Puts an object value into the collection held by the first argument's variable. When the
 * variable has no value yet, it creates the collection as a new assignment. Both handle variants
 * behave the same, and the bindings set is ignored. Each path builds a single-element TrackedList,
 * and an ElementBinding value is told which ObjectValue holds it.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.ModelMapper.TrackedList;
import com.velmetia.uml.mapping.ElementBinding;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ValueAssignmentHandler
    extends AbstractHandler
implements SetHandler
{
    public Set<Assignment> handle(
        Object match, List<TreeNode> context, Value avValue, Variable var,
        InfoNode info, LoadState loadState, ResolverContext reporter)
    {
        if (avValue instanceof ObjectValue) {
            final Object curContext = ((ObjectValue)avValue).getValue();
            Variable v2 = (Variable)context.get(0);
            String context2 = v2.getCache().getLiteral();
            Object valA = info.getValues().get(context2);
            // An existing ElementBinding has its holder's value replaced by a one-element list,
            // discarding what it held. Without a holder nothing changes, and any other existing
            // value is only reported. In every one of these cases an empty set is returned.
            if (valA != null) {
                if (valA instanceof ElementBinding) {
                    // Replace the value of the binding's holder with a new list
                    ElementBinding eb = (ElementBinding)valA;
                    ObjectValue holder = eb.getHolder();
                    if (holder != null) {
                        TrackedList aList = new TrackedList<Object>(true);
                        aList.add(curContext);
                        if (curContext instanceof ElementBinding)
                            ((ElementBinding)curContext).setHolder(holder);
                        holder.setValue(aList);
                    }
                } else {
                    reporter.getReporter().reportMessage(ReverseMessage.SET_TO_EMPTY);
                }
                return Collections.emptySet();
            } else if (loadState.isAtLeast(LoadState.COLLECTIONS)) {
                Collection<Object> aValue = new TrackedList<Object>(true);
                ObjectValue nv = new ObjectValue(aValue);
                aValue.add(curContext);
                // The binding's holder becomes the ObjectValue wrapping the list, which is the
                // object the first branch reads back through getHolder.
                if (curContext instanceof ElementBinding)
                    ((ElementBinding)curContext).setHolder(nv);
                SingleAssignment sa = new SingleAssignment();
                sa.setTarget(v2);
                sa.addAssignment(nv);
                return Collections.singleton(
                    (Assignment)sa
                );
            }
        }
        return null;
    }

    /**
     * Same as the other handle; the bindings are not used.
     */
    public Set<Assignment> handle(
        Object match, List<TreeNode> context,
        Value avValue, Set<ElementBinding> bindings, Variable var,
        InfoNode info, LoadState loadState,
        ResolverContext reporter
    )
    {
        return handle(match, context, avValue, var, info, loadState, reporter);
    }
}
