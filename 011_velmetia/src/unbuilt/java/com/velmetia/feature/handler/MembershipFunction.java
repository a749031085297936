/*
 * Makes the value of a referenced variable a member of the context collection or removes it,
 * depending on a boolean result. The variable name comes from the reference of the function
 * expression in the first argument. The result is an empty set when the context is a collection
 * and the value is usable. The result is null for a non-boolean result, a null or Collector value,
 * or a context that is not a collection.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.value.BooleanValue;
import com.velmetia.obf.value.EvalResult;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.context.CallContext;
import com.velmetia.obf.context.EvalContext;
import com.velmetia.obf.context.Scope;
import com.velmetia.obf.collect.Collector;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MembershipFunction extends AbstractFunction implements MembershipProvider {

	/**
	 * Adds the referenced variable value to the context collection or removes it
	 * from there, as the boolean result demands.
	 */
	public Set<Binding> evaluate(Object context, List<Expression2> inputArguments,
			EvalResult result,
			FunctionExpression expression, EvalContext evalContext,
			Scope scope, CallContext callContext) {
		if(result instanceof BooleanValue) {
			boolean value = ((BooleanValue) result).getValue();
			// The first argument must be a function expression; any other type throws
			// ClassCastException.
			FunctionExpression argument = (FunctionExpression) inputArguments.get(0);
			String refLiteral = argument.getReference().getLiteral();
			Object objectValue = evalContext.getVariables().get(refLiteral);
			// Collectors are never inserted into or removed from the context.
			if(objectValue != null && ! (objectValue instanceof Collector)) {
				if(context instanceof Collection) {
					Collection collection = (Collection) context;
					// The collection changes only when its membership differs from the wanted
					// state. For example, true with the value already contained adds nothing, so a
					// list gets no duplicate.
					if(collection.contains(objectValue) != value) {
						if(value) {
							collection.add(objectValue);
						} else {
							collection.remove(objectValue);
						}
					}
					return Collections.emptySet();
				}
			}
		}
		return null;
	}

	
}
