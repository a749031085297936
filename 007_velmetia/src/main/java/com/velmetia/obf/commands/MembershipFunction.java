package com.velmetia.obf.commands;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.collections.HandlerBase;
import com.velmetia.obf.result.Result;
import com.velmetia.obf.runtime.Context;
import com.velmetia.obf.runtime.Environment;
import com.velmetia.obf.runtime.Scope;
import com.velmetia.obf.value.BooleanValue;
import com.velmetia.obf.value.EvalResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MembershipFunction extends com.velmetia.obf.commands.BaseFunction implements MembershipCapable
{
	/**
	 * Makes the target collection contain the variable exactly when the boolean value is true. A
	 * non-boolean value, an unbound or handler variable, or a non-collection target gives null.
	 */
	public Set<Result> evaluate(Object tgt, List<Argument> args, EvalResult value, ExpressionNode xn, Environment env, Scope scp, Context ctx)
	{
		if (!(value instanceof BooleanValue))
		{
			return null;
		}
		boolean test = ((BooleanValue) value).booleanValue();
		Object xnCandidate = env.getVariables().get(((ExpressionNode) args.get(0)).getIdentifier().getLiteral());
		if ((xnCandidate == null) ||
				(xnCandidate instanceof HandlerBase))
		{
			return null;
		}
		if (tgt instanceof Collection)
		{
			@SuppressWarnings("unchecked")
			Collection<Object> coll = (Collection<Object>) tgt;
			// Changing only on a mismatch keeps a list target from receiving the same variable
			// twice.
			if (coll.contains(xnCandidate) != test)
			{
				if (test)
				{
					coll.add(xnCandidate);
				}
				else
				{
					coll.remove(xnCandidate);
				}
			}
			return Collections.emptySet();
		}
		return null;
	}
}
