package com.velmetia.obf.commands;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.engine.Environment;
import com.velmetia.obf.engine.Scope;
import com.velmetia.obf.engine.Resolver;
import com.velmetia.obf.engine.Context;
import com.velmetia.obf.engine.Translation.Flagged;
import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.results.Match;
import com.velmetia.obf.results.Result;
import com.velmetia.collections.HandlerBase;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Base class for commands which assign the resolved value of their parameter
 */
public abstract class AbstractValueAssigner extends BaseFunction implements MembershipCapable, ContainmentCapable {

    /**
     * Assigns the resolved value to the holder
     */
    @SuppressWarnings("unchecked")
    public Set<Result> resolveValue(Object collection, List<Argument> params,
                                    EvalResult param, ExpressionNode call,
                                    Environment env, Scope scope, Context context) {
        // param must be a Resolver.
        Resolver resolver = (Resolver) param;
        Object valueToBeAssigned = resolver.getValue();
        if (collection instanceof HandlerBase) {
            if (!(valueToBeAssigned instanceof HandlerBase)) {
                // Runs before the holder checks, so its effect remains even when null is returned
                // below.
                applyValue(valueToBeAssigned);
            } else {
                return null;
            }
            HandlerBase assignmentHolder = (HandlerBase) collection;
            Resolver assigned = assignmentHolder.getResolver();
            if (assigned != null) {
                // The resolver is only updated while it still points at the holder itself.
                if (assigned.getValue() == collection) {
                    assigned.setValue(valueToBeAssigned);
                } else {
                    return null;
                }
            }

            return Collections.emptySet();
        } else if (collection instanceof Flagged) {
            // copy the flag of the collection to the value and resolve the call operand to it
            if (!scope.is(Scope.FLAGGED_TARGET) || !(valueToBeAssigned instanceof Flagged)) {
                return null;
            }
            Flagged target = (Flagged) valueToBeAssigned;
            Flagged source = (Flagged) collection;
            // The flag is copied before applyValue, so subclasses see it set.
            target.setFlag(source.getFlag());
            applyValue(valueToBeAssigned);
            
            Match newMatch = new Match();
            newMatch.setTarget(call.getOperand());
            Resolver newResolver = new Resolver(valueToBeAssigned);
            newMatch.setResult(newResolver);
            Set set = Collections.singleton((Result) newMatch);
            
            return set;
        }
        return null;
    }

    /**
     * Does the actual effect of the command. 
     * @param valueToBeAssigned
     */
    protected abstract void applyValue(Object valueToBeAssigned);

    @Override
    public Set<Result> resolveValueWithSet(Object collection, List<Argument> arg1, EvalResult arg2, Set<HandlerBase> arg3, ExpressionNode arg4, Environment arg5, Scope arg6, Context arg7) {
        // Delegates to resolveValue and ignores the set.
        return resolveValue(collection, arg1, arg2, arg4, arg5, arg6, arg7);
    }

}
