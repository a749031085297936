/*
 * Stores an evaluation result under the name given by the text of the ArgumentList in the first
 * argument, in the evaluation context's variable map. Object, boolean and string results are
 * unwrapped; any other result kind returns null without storing anything.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.value.BooleanValue;
import com.velmetia.obf.value.EvalResult;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.statements.ArgumentList;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.context.CallContext;
import com.velmetia.obf.context.EvalContext;
import com.velmetia.obf.context.ObjectValue;
import com.velmetia.obf.context.Scope;
import com.velmetia.obf.value.StringValue;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PutVariable extends AbstractFunction {

	public Set<Binding> evaluate(Object context,
			List<Expression2> inputArguments, EvalResult result,
			FunctionExpression expression, EvalContext evalContext,
			Scope scope, CallContext callContext) {
		Object objectValue = null;
		if (result instanceof ObjectValue) {
			objectValue = ((ObjectValue) result).getObject();
		} else if (result instanceof BooleanValue) {
			// The boolean is autoboxed, so this branch always yields a non-null value.
			objectValue = ((BooleanValue) result).getValue();
		} else if (result instanceof StringValue) {
			objectValue = ((StringValue) result).getStringValue();
		} else {
			return null;
		}
		// A null unwrapped object or string is not stored, and the call returns null.
		if (objectValue != null) {
			// The first argument must be an ArgumentList; its text, not a reference literal, is
			// the variable name.
			ArgumentList nameList = (ArgumentList) inputArguments.get(0);
			String name = nameList.getText();
			evalContext.getVariableMap().put(name, objectValue);
			return Collections.emptySet();
		}
		return null;
	}

}
