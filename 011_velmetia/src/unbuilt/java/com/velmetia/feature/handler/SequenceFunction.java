/*
 * Fills a collection entry with consecutive BigInteger numbers when the function expression's
 * target is an int literal. It finds the entry in the evaluation context whose values collection
 * is the very object wrapped by the result, fills it only if it is empty, and binds the last
 * number, as a string, to the function expression in the first argument. The call returns an empty
 * set when the first argument is itself a literal or no entry matches. It returns null when the
 * target is not a literal but the first argument is.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.value.EvalResult;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.statements.IntLiteral;
import com.velmetia.obf.value.StringValue;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.ResultBinding;
import com.velmetia.obf.context.CallContext;
import com.velmetia.obf.context.EvalStore;
import com.velmetia.obf.context.EvalContext;
import com.velmetia.obf.context.ObjectValue;
import com.velmetia.obf.context.Scope;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SequenceFunction extends AbstractFunction implements FunctionProvider {

	/**
	 * Fills the collection entry of the result with sequence numbers starting at
	 * the target literal and binds the last number to the first argument.
	 * @param context
	 * @return the created binding, an empty set or null
	 */
	public Set<Binding> evaluate(Object context, List<Expression2> inputArguments,
			EvalResult result,
			FunctionExpression expression, EvalContext evalContext,
			Scope scope, CallContext callContext) {
		Expression2 start = inputArguments.get(0);
		Expression3 requestCount = expression.getTarget();
		if (requestCount instanceof IntLiteral) {
			if (start instanceof IntLiteral) {
				return Collections.emptySet();
			}
			// The literal's value is unboxed through an Integer cast, so it must hold an Integer.
			int numberNeeded = (Integer) ((IntLiteral) requestCount)
					.getValue();
			FunctionExpression functionExpression = (FunctionExpression) start;
			EvalStore.CollectionEntry foundEntry = null;
			// The result must be an ObjectValue; other kinds throw ClassCastException.
			Object valuesCollection = ((ObjectValue) result).getObject();
			for (EvalStore.CollectionEntry entry : (Collection<EvalStore.CollectionEntry>) (Collection) evalContext.getCollectionEntries().values()) {
				// The match uses identity, not equals, so an equal but separate collection is not
				// found.
				if (entry.getValues() == valuesCollection) {
					foundEntry = entry;
					break;
				}
			}
	
			if (foundEntry != null) {
				// With size 5 and 3 requested, end = 5 + 3 - 1 = 7; an empty values collection
				// then receives 3, 4, 5, 6, 7, and "7" is bound.
				int end = foundEntry.getSize() + numberNeeded - 1;
				// A non-empty collection is not extended again, but the binding to end is still
				// returned.
				if (foundEntry.getValues().isEmpty()) {
					for (int i = numberNeeded; i <= end; i++) {
						foundEntry.getValues().add(BigInteger.valueOf(i));
					}
				}
				ResultBinding binding = new ResultBinding();
				binding.setSource(functionExpression);
				binding.setValue(new StringValue(Integer.toString(end)));
				return Collections.singleton((Binding) binding);
			}
		} else if (start instanceof IntLiteral) {
			int end = (Integer) ((IntLiteral) start).getValue();
			return null;
		}
		return Collections.emptySet();
	}

}
