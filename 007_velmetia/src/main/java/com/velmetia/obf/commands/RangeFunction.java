/*
 * Fills a model entry's value collection with a run of consecutive integers and reports the run's
 * last number as a string. The start comes from the receiver of xn when that receiver is a
 * NumberLiteral. The entry is found by identity against the object wrapped in value, and its size
 * sets the run length.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.MarkerHandler2;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ModelMapper.LayoutInfo;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class RangeFunction extends AbstractHandler implements MarkerHandler2
{
	/**
	 * Only an int-literal operand with a non-literal first argument can produce a result, and only
	 * when a model entry is found. That result is a single SingleAssignment whose target is that argument.
	 */
	public Set<Assignment> handle(Object tgt, List<TreeNode> args, Value value, Variable xn, InfoNode env, LoadState scp, ResolverContext ctx)
	{
		final TreeNode arg0 = args.get(0);
		Expressible op0 = xn.getReceiver();
		if (op0 instanceof NumberLiteral)
		{
			// With both receiver and first argument literal there is no variable target, so an
			// empty set is returned before value is unwrapped.
			if (arg0 instanceof NumberLiteral)
			{
				return Collections.emptySet();
			}
			// The receiver's value must be an Integer and value must be an ObjectValue for these
			// casts to succeed.
			int i0 = (Integer) ((NumberLiteral) op0).getValue();
			Variable xnTgt = (Variable) arg0;
			Object tgtObj = ((ObjectValue) value).getValue();
			LayoutInfo entry = null;
			for (LayoutInfo e : (Collection<LayoutInfo>) (Collection) env.getBindings().values())
			{
				// Entries are matched by reference, not equals, so the wrapped object must be the
				// very collection held by an entry.
				if (e.getValues() == tgtObj)
				{
					entry = e;
					break;
				}
			}
			if (entry != null)
			{
				final int size = entry.getSize();
				// end is inclusive. Start 3 with size 4 gives end 6, fills 3, 4, 5 and 6, and
				// reports "6".
				final int end = (i0 + size - 1);
				// Fill an empty entry with consecutive numbers starting at the operand.
				if (entry.getValues().isEmpty())
				{
					for (int i = i0; i <= end; ++i)
					{
						entry.getValues().add(BigInteger.valueOf(i));
					}
				}
				// An entry that already holds values is left unchanged, yet end is still computed
				// from its size and reported.
				final SingleAssignment match = new SingleAssignment();
				match.setTarget(xnTgt);
				match.addAssignment(new StringValue(Integer.toString(end)));
				return Collections.singleton((Assignment) match);
			}
			return Collections.emptySet();
		}
		// With a non-literal receiver, a literal first argument gives null and any other argument
		// gives an empty set.
		if (arg0 instanceof NumberLiteral)
		{
			final Integer i0 = (Integer) ((NumberLiteral) arg0).getValue();
		}
		else
		{
			return Collections.emptySet();
		}
		return null;
	}
}
