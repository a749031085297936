/*
 * Binds the call's target expression to the string argument with its first character changed by
 * the case utility, lowered or raised according to the flag fixed at construction.
 */
package com.velmetia.feature.handler;

import com.velmetia.codegen.util.StringUtility;
import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.values.StringValue;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.bindings.ResultBinding;
import com.velmetia.obf.evaluation.CallContext;
import com.velmetia.obf.evaluation.EvalContext;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.FunctionExpression;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CaseFormatEvaluator extends AbstractFunction {
    /**
     * True applies StringUtility.lowFirstChar to the argument; false applies upFirstChar.
     */
    private final boolean lowerFirst;

    public CaseFormatEvaluator(final boolean lowerFirst) {
        super();
        this.lowerFirst = lowerFirst;
    }

    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> arguments, final EvalResult argument, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        final Expression3 selfTypeExpression = (Expression3)selfExpression.getTargetExpression();
        // If the target token is already bound, an empty set is returned, so the existing value
        // stays and nothing new is added.
        if (evaluationContext.getBindingState().isBound(selfTypeExpression.getToken())) {
            return Collections.emptySet();
        }
        // A new binding needs CREATE permission; without it the result is null, meaning no
        // outcome.
        if (!resolutionScope.allows(Scope.CREATE)) {
            return null;
        }
        final String value = argument.getStringValue();
        final ResultBinding binding = new ResultBinding();
        binding.setExpression(selfTypeExpression);
        // The same binding shape is used for both flags; only the utility call differs.
        binding.setValue(new StringValue(this.lowerFirst ? StringUtility.lowFirstChar(value) : StringUtility.upFirstChar(value)));
        return Collections.singleton(binding);
    }
}
