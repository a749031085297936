/*
 * Makes a target collection contain or omit the first argument's environment value, according to a
 * boolean Value. A non-boolean value, a missing or binding-typed candidate, or a non-collection
 * target returns null. A handled collection returns an empty set.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.MarkerHandler;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MembershipFunction extends AbstractHandler implements MarkerHandler
{
	public Set<Assignment> handle(Object tgt, List<TreeNode> args, Value value, Variable xn, InfoNode env, LoadState scp, ResolverContext ctx)
	{
		if (!(value instanceof BooleanValue))
		{
			return null;
		}
		boolean test = ((BooleanValue) value).isAssigned();
		Object xnCandidate = env.getValues().get(((Variable) args.get(0)).getCache().getLiteral());
		// A null candidate and an ElementBinding candidate are both rejected before the target is
		// touched.
		if ((xnCandidate == null) ||
				(xnCandidate instanceof ElementBinding))
		{
			return null;
		}
		if (tgt instanceof Collection)
		{
			@SuppressWarnings("unchecked")
			Collection<Object> coll = (Collection<Object>) tgt;
			// The collection changes only when membership differs from the test. For example, test
			// true with the candidate already present leaves it as is, so a list target gets no
			// duplicate.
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
