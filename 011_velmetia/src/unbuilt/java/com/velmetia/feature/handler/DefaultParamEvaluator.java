/*
 * Handles a default-parameter value carried as a TextBlock, in two cases chosen by looking up the
 * variable named by the first argument's token. When that variable is unbound, and the second
 * argument is a function expression targeting the same token, the block's code is added to the
 * context's default bindings; nothing is returned. When the variable holds an EObject, the code is
 * returned as a binding for the second argument. If a model exists, the block is also written into
 * the model at the index given by the fourth argument. Every other case returns null.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.values.StringValue;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.bindings.ResultBinding;
import com.velmetia.obf.evaluation.CallContext;
import com.velmetia.obf.evaluation.EvalContext;
import com.velmetia.obf.evaluation.ObjectValue;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.model.Model;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.statements.IntLiteral;
import com.velmetia.obf.text.TextBlock;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

public class DefaultParamEvaluator extends AbstractFunction {

    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> arguments, final EvalResult valueToAssign, final FunctionExpression functionExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        final Expression3 attrExpr = (Expression3)arguments.get(0);
        final Map<String, Object> parameters = evaluationContext.getVariables();
        final Object targetElement = parameters.get(attrExpr.getToken().getLiteral());
        if (targetElement == null) {
            final Expression2 defaultArg = arguments.get(1);
            if (defaultArg instanceof FunctionExpression) {
                final FunctionExpression defaultExpr = (FunctionExpression)defaultArg;
                final Expression3 assignment = defaultExpr.getTargetExpression();
                // Tokens are compared by identity, so the default expression must target the very
                // same token object as the first argument.
                if (assignment != null && attrExpr.getToken() == assignment.getToken()) {
                    if (valueToAssign instanceof ObjectValue) {
                        final Object o = ((ObjectValue)valueToAssign).getObject();
                        if (o instanceof TextBlock) {
                            final ResultBinding binding = new ResultBinding();
                            binding.setExpression(defaultExpr);
                            binding.setValue(new StringValue(((TextBlock)o).getCode()));
                            // The binding goes into the shared default bindings rather than into
                            // the result; the method still returns null on this path.
                            evaluationContext.getDefaultBindings().add(binding);
                        }
                    }
                }
            }
        }
        else if (targetElement instanceof EObject) {
            final Model umlModel = evaluationContext.getModel();
            // Without a model, the call continues only if the scope allows WITHOUT_MODEL. The
            // binding is then returned, but the model update below is skipped.
            if (umlModel == null && !resolutionScope.allows(Scope.WITHOUT_MODEL)) {
                return null;
            }
            final EObject element = (EObject)targetElement;
            if (valueToAssign instanceof ObjectValue) {
                final Object defaultValue = ((ObjectValue)valueToAssign).getObject();
                if (defaultValue instanceof TextBlock) {
                    final Expression2 str = arguments.get(1);
                    if (str instanceof FunctionExpression) {
                        final FunctionExpression assignedExpression = (FunctionExpression)str;
                        final ResultBinding binding2 = new ResultBinding();
                        binding2.setExpression(assignedExpression);
                        binding2.setValue(new StringValue(((TextBlock)defaultValue).getCode()));
                        // The fourth argument is cast to IntLiteral without a check; its value is
                        // the index passed to the model updater.
                        final IntLiteral idxLiteral = (IntLiteral)arguments.get(3);
                        if (umlModel != null) {
                            evaluationContext.getModelUpdater().update(umlModel, element, idxLiteral.getValue().intValue(), defaultValue, callContext.getProblemHandler());
                        }
                        return Collections.singleton(binding2);
                    }
                    // A TextBlock value paired with a second argument that is not a function
                    // expression is treated as an error rather than ignored.
                    throw new UnsupportedOperationException("Unknown type of default param \"" + str.getClass().getName() + "\"");
                }
            }
        }
        return null;
    }
}
