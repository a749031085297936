package com.velmetia.obf.commands;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.result.Match;
import com.velmetia.obf.result.Result;
import com.velmetia.obf.runtime.Context;
import com.velmetia.obf.runtime.Environment;
import com.velmetia.obf.runtime.Model;
import com.velmetia.obf.runtime.Scope;
import com.velmetia.obf.value.ConstantValue;
import com.velmetia.obf.value.EvalResult;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class RangeFunction extends BaseFunction implements RangeCapable
{
	/**
	 * Only an int-literal operand with a non-literal first argument can produce a result, and only
	 * when a model entry is found. That result is a single Match whose target is that argument.
	 */
	public Set<Result> evaluate(Object tgt, List<Argument> args, EvalResult value, ExpressionNode xn, Environment env, Scope scp, Context ctx)
	{
		final Argument arg0 = args.get(0);
		Operand op0 = xn.getOperand();
		if (op0 instanceof com.velmetia.obf.expression.IntLiteralNode)
		{
			if (arg0 instanceof com.velmetia.obf.expression.IntLiteralNode)
			{
				return Collections.emptySet();
			}
			int i0 = (Integer) ((com.velmetia.obf.expression.IntLiteralNode) op0).getValue();
			ExpressionNode xnTgt = (ExpressionNode) arg0;
			Object tgtObj = ((com.velmetia.obf.runtime.Resolver) value).getObject();
			Model.Entry entry = null;
			// Entries are matched by identity (==) against the resolver's object, not by equals,
			// and the first identical entry wins.
			for (Model.Entry e : (Collection<Model.Entry>) (Collection) env.getEntries().values())
			{
				if (e.getValues() == tgtObj)
				{
					entry = e;
					break;
				}
			}
			if (entry != null)
			{
				final int size = entry.getSize();
				// Last number of the range, e.g. operand 3 and size 4 give end 6 and values 3, 4,
				// 5, 6. Size 0 gives end 2 and adds nothing.
				final int end = (i0 + size - 1);
				// Fill an empty entry with consecutive numbers starting at the operand.
				if (entry.getValues().isEmpty())
				{
					for (int i = i0; i <= end; ++i)
					{
						entry.getValues().add(BigInteger.valueOf(i));
					}
				}
				// The end value is reported as text even when the entry already held values and
				// was left unchanged.
				final Match match = new Match();
				match.setTarget(xnTgt);
				match.setValue(new ConstantValue(Integer.toString(end)));
				return Collections.singleton((Result) match);
			}
			return Collections.emptySet();
		}
		if (arg0 instanceof com.velmetia.obf.expression.IntLiteralNode)
		{
			final Integer i0 = (Integer) ((com.velmetia.obf.expression.IntLiteralNode) arg0).getValue();
		}
		else
		{
			return Collections.emptySet();
		}
		return null;
	}
}
