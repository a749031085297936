/*
 * Writes the argument object into a Collector target's reference holder. It returns an empty set
 * whenever the target is a Collector and the argument is not, and null for every other
 * combination. Unlike the assigner base, it does not check what the reference currently points to
 * and has no reset hook. The contributions overload delegates to the plain one.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.collectors.Collector;
import com.velmetia.obf.evaluation.CallContext;
import com.velmetia.obf.evaluation.EvalContext;
import com.velmetia.obf.evaluation.ObjectValue;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.values.EvalResult;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ReferenceAssigner extends AbstractFunction implements MembershipProvider, ContainerProvider {

    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> argument, final EvalResult argument2, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        if (targetObject instanceof Collector) {
            // argument2 is cast to ObjectValue without a check, so any other EvalResult throws.
            final Object argValue = ((ObjectValue)argument2).getObject();
            if (!(argValue instanceof Collector)) {
                final ObjectValue ref = ((Collector)targetObject).getReference();
                // A collector with no reference still succeeds; the value is simply not stored.
                if (ref != null) {
                    ref.setObject(argValue);
                }
                return Collections.emptySet();
            }
        }
        return null;
    }

    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> argument, final EvalResult argument2, final Set<Collector> contributions, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        return this.evaluate(targetObject, argument, argument2, selfExpression, evaluationContext, resolutionScope, callContext);
    }
}
