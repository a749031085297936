/*
 * Assigns a resolved parameter value, with the subclass hook applyValue giving the side effect.
 * For a ElementBinding holder, the hook runs and the holder's ObjectValue is overwritten. For a
 * TrackedList, the collection's flag is copied onto the value list and the call receiver gets a
 * new assignment. The set-based handle delegates to the single-value one, so both follow the same
 * path. Null signals that the command did not apply; an empty set signals that it applied with
 * nothing further to bind.
 */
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
import com.velmetia.obf.matching.ModelMapper.TrackedList;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.uml.mapping.ElementBinding;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Base class for commands which assign the resolved value of their parameter
 */
public abstract class AbstractValueAssigner extends AbstractHandler implements MarkerHandler, SetHandler {

    /**
     * Assigns the resolved value to the holder
     */
    @SuppressWarnings("unchecked")
    public Set<Assignment> handle(Object collection, List<TreeNode> params,
                                    Value param, Variable call,
                                    InfoNode env, LoadState scope, ResolverContext context) {
        // param must be a ObjectValue.
        ObjectValue resolver = (ObjectValue) param;
        Object valueToBeAssigned = resolver.getValue();
        // The hook runs before the holder is checked, so its effect happens even when null is
        // returned below because the holder now holds something else.
        if (collection instanceof ElementBinding) {
            if (!(valueToBeAssigned instanceof ElementBinding)) {
                applyValue(valueToBeAssigned);
            } else {
                return null;
            }
            ElementBinding assignmentHolder = (ElementBinding) collection;
            ObjectValue assigned = assignmentHolder.getHolder();
            if (assigned != null) {
                // This is an identity test: the holder is overwritten only while it still points
                // at this binding. A missing holder is skipped and the call still counts as
                // applied.
                if (assigned.getValue() == collection) {
                    assigned.setValue(valueToBeAssigned);
                } else {
                    return null;
                }
            }

            return Collections.emptySet();
        } else if (collection instanceof TrackedList) {
            // copy the flag of the collection to the value and resolve the call operand to it
            if (!scope.isAtLeast(LoadState.COLLECTIONS) || !(valueToBeAssigned instanceof TrackedList)) {
                return null;
            }
            // Both casts hold because of the check above, which also requires the scope to have
            // reached COLLECTIONS.
            TrackedList target = (TrackedList) valueToBeAssigned;
            TrackedList source = (TrackedList) collection;
            target.setFlagged(source.isFlagged());
            applyValue(valueToBeAssigned);
            
            SingleAssignment newMatch = new SingleAssignment();
            // The call receiver is bound to a fresh ObjectValue wrapping the same list instance.
            newMatch.setTarget(call.getReceiver());
            ObjectValue newResolver = new ObjectValue(valueToBeAssigned);
            newMatch.addAssignment(newResolver);
            return Collections.singleton((Assignment) newMatch);
        }
        return null;
    }

    /**
     * Does the actual effect of the command. 
     * @param valueToBeAssigned
     */
    protected abstract void applyValue(Object valueToBeAssigned);

    @Override
    public Set<Assignment> handle(Object collection, List<TreeNode> params, Value param, Set<ElementBinding> bindings, Variable call, InfoNode env, LoadState scope, ResolverContext context) {
        // The bindings set is dropped.
        return handle(collection, params, param, call, env, scope, context);
    }

}
