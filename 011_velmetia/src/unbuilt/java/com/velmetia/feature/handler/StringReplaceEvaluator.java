/*
 * Binds the call's target expression to the string argument after a regular-expression replace.
 * The pattern and replacement are read as literal text from the second and first arguments.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.values.StringValue;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.bindings.ResultBinding;
import com.velmetia.obf.evaluation.CallContext;
import com.velmetia.obf.evaluation.EvalContext;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.statements.ArgumentList;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.FunctionExpression;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class StringReplaceEvaluator extends AbstractFunction
{
    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> arguments, final EvalResult argument, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        final Expression3 targetExpr = selfExpression.getTargetExpression();
        final String value = argument.getStringValue();
        // Argument order is replacement first and pattern second, the reverse of
        // String.replaceAll's parameters.
        final Expression3 replacementExpr = (Expression3)arguments.get(0);
        final String replacement = ((ArgumentList)replacementExpr).getText();
        final Expression3 patternExpr = (Expression3)arguments.get(1);
        final String pattern = ((ArgumentList)patternExpr).getText();
        final ResultBinding binding = new ResultBinding();
        binding.setExpression(targetExpr);
        // The pattern is a Java regex, and the replacement treats $ and backslash specially; value
        // "a-b", pattern "-" and replacement "_" give "a_b". Unlike the other evaluators, it binds
        // unconditionally, ignoring existing bindings and scope.
        binding.setValue(new StringValue(value.replaceAll(pattern, replacement)));
        return Collections.singleton(binding);
    }
}
