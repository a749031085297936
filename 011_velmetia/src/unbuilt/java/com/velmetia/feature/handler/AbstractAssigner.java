/*
 * Assigns an argument value to a target and reports the outcome as a binding set: null means the
 * assignment does not apply, and an empty set means it succeeded with nothing new bound. A
 * Collector target gets the value written into its reference holder. An EvalState target, when the
 * scope enables REASSIGN, hands its context to the argument state, and that state is returned
 * bound to the call's target expression. Subclasses act on the value through reset before it is
 * stored.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.bindings.ResultBinding;
import com.velmetia.obf.collectors.Collector;
import com.velmetia.obf.evaluation.CallContext;
import com.velmetia.obf.evaluation.EvalContext;
import com.velmetia.obf.evaluation.Evaluation;
import com.velmetia.obf.evaluation.ObjectValue;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.FunctionExpression;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class AbstractAssigner extends AbstractFunction implements MembershipProvider, ContainerProvider {

    /**
     * Runs on the argument value just before it is bound or stored, on both the EvalState path and
     * the Collector path.
     */
    protected abstract void reset(Object p0);

    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> argument, final EvalResult argument2, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        // The cast has no check, so argument2 must be an ObjectValue or a ClassCastException is
        // thrown.
        final Object argValue = ((ObjectValue)argument2).getObject();
        if (!(targetObject instanceof Collector)) {
            if (targetObject instanceof Evaluation.EvalState && resolutionScope.isEnabled(Scope.REASSIGN)) {
                if (argValue instanceof Evaluation.EvalState) {
                    final Evaluation.EvalState targetState = (Evaluation.EvalState)targetObject;
                    ((Evaluation.EvalState)argValue).setContext(targetState.getContext());
                    this.reset(argValue);
                    final ResultBinding binding = new ResultBinding();
                    binding.setExpression(((FunctionExpression)selfExpression).getTargetExpression());
                    binding.setValue(new ObjectValue(argValue));
                    return Collections.singleton(binding);
                }
            }
            return null;
        }
        // A Collector is never stored into another Collector's reference; that case does not
        // apply.
        if (argValue instanceof Collector) {
            return null;
        }
        this.reset(argValue);
        final ObjectValue ref = ((Collector)targetObject).getReference();
        if (ref != null) {
            // If the reference already points at an object other than this collector, the write is
            // refused with null. A null reference skips the write but still counts as success.
            if (ref.getObject() != targetObject) {
                return null;
            }
            ref.setObject(argValue);
        }
        return Collections.emptySet();
    }

    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> argument, final EvalResult argument2, final Set<Collector> contributions, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        // The contributions set is ignored; this overload behaves exactly like the plain one.
        return this.evaluate(targetObject, argument, argument2, selfExpression, evaluationContext, resolutionScope, callContext);
    }
}
