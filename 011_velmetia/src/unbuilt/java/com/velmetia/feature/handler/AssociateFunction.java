/*
 * Writes the evaluated object into a feature of the EObject held by the variable that the first
 * argument names, and binds the whole evaluation result to the function expression given as the
 * second argument. The collector-aware overload ignores its collectors and forwards to the plain
 * one. The feature index comes from the int literal at argument index 3, and each write is tagged
 * with the call context id. Every path that does not write returns null.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.value.EvalResult;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.statements.IntLiteral;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.ResultBinding;
import com.velmetia.obf.context.CallContext;
import com.velmetia.obf.context.Scope;
import com.velmetia.obf.context.EvalContext;
import com.velmetia.obf.context.ObjectValue;
import com.velmetia.obf.collect.Collector;
import com.velmetia.obf.model.Model;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes the evaluated object into a feature of the EObject referenced by the
 * first argument and binds the result to the function expression given as
 * second argument.
 *
 */
public class AssociateFunction extends AbstractFunction implements
		ContainerProvider {

	
	/**
	 * Collectors play no part in this function, so they are dropped and the collector-free
	 * overload does all the work.
	 */
	@Override
	public Set<Binding> evaluate(Object context,
			List<Expression2> inputArguments, EvalResult result,
			Set<Collector> collectors, FunctionExpression expression,
			EvalContext evalContext, Scope scope, CallContext callContext) {
		return evaluate(context, inputArguments, result, expression, evalContext, scope, callContext);
	}

	
	public Set<Binding> evaluate(Object context, List<Expression2> inputArguments,
			EvalResult result, FunctionExpression expression,
			EvalContext evalContext, Scope scope, CallContext callContext) {
		// Without a model there is nothing to write into, so no binding is produced.
		Model model = evalContext.getModel();
		if (model == null) {
			return null;
		}
		// The first argument must be a reference expression, whose literal is the variable name;
		// any other expression type throws ClassCastException.
		Expression3 src = (Expression3) inputArguments.get(0);
		Object objectValue = evalContext.getVariables().get(src.getReference().getLiteral());
		if (objectValue instanceof EObject) {
			EObject object = (EObject) objectValue;
			Object value = null;
			// Only object results can be written here; boolean or string results end with null.
			if (result instanceof ObjectValue) {
				value = ((ObjectValue) result).getObject();
			} else {
				return null;
			}
			// A Collector value is left unwritten and yields null.
			if (value instanceof Collector) {
				return null;
			} else {
				Expression2 argument = inputArguments.get(1);
				if (argument instanceof FunctionExpression) {
					FunctionExpression functionExpression = (FunctionExpression) argument;
					ResultBinding binding = new ResultBinding();
					binding.setSource(functionExpression);
					binding.setValue(result);
					// Argument index 3 carries the feature index, so the list needs at least four
					// entries; index 2 is not read.
					IntLiteral lit1 = (IntLiteral)inputArguments.get(3);
					evalContext.getFeatureWriter().write(model, (EObject) object, lit1.getValue().intValue(), value, callContext.getId());
					return Collections.singleton((Binding) binding);
				}
			}
		}
		return null;
	}

}
