package com.velmetia.obf.commands;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.engine.Environment;
import com.velmetia.obf.engine.Scope;
import com.velmetia.obf.engine.Resolver;
import com.velmetia.obf.engine.Context;
import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.results.Result;
import com.velmetia.collections.HandlerBase;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Assigns the resolved value into the resolver of a HandlerBase holder. The set-based variant
 * delegates here, ignoring the set.
 */
public class ValueAssignment extends BaseFunction implements MembershipCapable, ContainmentCapable {

    @Override
    @SuppressWarnings({"cast", "unchecked"})
    public Set<Result> resolveValue(Object collection, List<Argument> params, EvalResult value, ExpressionNode call, Environment env,
                                    Scope scope, Context context) {
        // Only HandlerBase holders take the assignment. Null means this command does not apply.
        if (!(collection instanceof HandlerBase)) {
            return null;
        }
        // The value must be a Resolver; any other EvalResult throws ClassCastException.
        Object resolved = ((Resolver) value).getValue();
        // HandlerBase values are never assigned, so the holder stays unchanged.
        if (resolved instanceof HandlerBase) {
            return null;
        }

        HandlerBase assignmentHolder = (HandlerBase) collection;
        Resolver assigned = assignmentHolder.getResolver();
        if (assigned != null) {
            assigned.setValue(resolved);
        }

        // Empty set means the assignment is done (or the holder had no resolver) and yields no
        // matches.
        return Collections.emptySet();
    }

    @Override
    public Set<Result> resolveValueWithSet(Object collection, List<Argument> params, EvalResult value, Set<HandlerBase> params1, ExpressionNode call,
                                           Environment env, Scope scope, Context context) {
        return resolveValue(collection, params, value, call, env, scope, context);
    }

}
