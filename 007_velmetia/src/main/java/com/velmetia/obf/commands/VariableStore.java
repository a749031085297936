package com.velmetia.obf.commands;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.result.Result;
import com.velmetia.obf.runtime.Context;
import com.velmetia.obf.runtime.Environment;
import com.velmetia.obf.runtime.Resolver;
import com.velmetia.obf.runtime.Scope;
import com.velmetia.obf.value.BooleanValue;
import com.velmetia.obf.value.ConstantValue;
import com.velmetia.obf.value.EvalResult;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class VariableStore extends com.velmetia.obf.commands.BaseFunction
{
	/**
	 * Binds the value under the name held by the first argument, which must be a ListNode. Other
	 * value kinds, or a null payload, give null and leave the bindings unchanged.
	 */
	public Set<Result> evaluate(Object tgt, List<Argument> args, EvalResult value, ExpressionNode xn, Environment env, Scope scp, Context ctx)
	{
		Object propertyValue = null;
		if (value instanceof Resolver)
		{
			propertyValue = (Object) ((Resolver) value).getObject();
		}
		else if (value instanceof BooleanValue)
		{
			propertyValue = (Object) ((BooleanValue) value).booleanValue();
		}
		else if (value instanceof ConstantValue)
		{
			propertyValue = (Object) ((ConstantValue) value).getValue();
		}
		else
		{
			return null;
		}
		if (propertyValue != null)
		{
			final String name = ((com.velmetia.obf.expression.ListNode) args.get(0)).getValue();
			// A binding with the same name is replaced.
			env.getBindings().put(name, propertyValue);
			return Collections.emptySet();
		}
		return null;
	}
}
