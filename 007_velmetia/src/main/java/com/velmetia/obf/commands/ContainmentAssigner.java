/*
 * Writes a property value onto an EObject held in the environment, through the environment's
 * binder and the current project resource, and reports the second argument as the matched
 * variable. The value must arrive wrapped in an ObjectValue, and the fourth argument supplies the
 * integer passed to applyValue. The set overload ignores its bindings and delegates to the plain
 * handle.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.SetHandler;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.lattice.Value;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.obf.layout.LayoutKey;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;

public class ContainmentAssigner extends AbstractHandler implements SetHandler
{
	/**
	 * Stores only ObjectValue values, and only for an EObject variable when a project resource
	 * exists. Every other case returns null without storing anything.
	 */
	public Set<Assignment> handle(Object tgt, List<TreeNode> args, Value value, Variable xn, InfoNode env, LoadState scp, ResolverContext ctx)
	{
		final LayoutKey projectResource = env.getReference();
		// The resource is checked first, so no argument is read or cast when it is absent.
		if (projectResource == null)
		{
			return null;
		}
		final Expressible operand = (Expressible) args.get(0);
		Object varValue = env.getValues().get(operand.getCache().getLiteral());
		if (varValue instanceof EObject)
		{
			final EObject eObject = (EObject) varValue;
			Object propertyValue = null;
			if (value instanceof ObjectValue)
			{
				propertyValue = ((ObjectValue) value).getValue();
				// Handler values are not assigned here.
				if (propertyValue instanceof ElementBinding)
				{
					return null;
				}
				TreeNode arg = args.get(1);
				// Only a variable second argument produces a match. Any other node leaves the
				// value unapplied and returns null.
				if (arg instanceof Variable)
				{
					Variable xnRoot = (Variable) arg;
					final SingleAssignment match = new SingleAssignment();
					match.setTarget(xnRoot);
					// The match carries the original ObjectValue, not the unwrapped object that is
					// stored.
					match.addAssignment(value);
					// The third argument is not read. The fourth must be a NumberLiteral, narrowed
					// with intValue. The binder write happens before the match is returned.
					final NumberLiteral rn = (NumberLiteral) args.get(3);
					env.getBinder().applyValue(projectResource, eObject, rn.getNumber().intValue(), propertyValue, ctx.getReporter());
					return Collections.singleton((Assignment) match);
				}
				return null;
			}
		}
		return null;
	}
	
	public Set<Assignment> handle(Object tgt, List<TreeNode> args, Value value, Set<ElementBinding> set, Variable xn, InfoNode env, LoadState scp,
			ResolverContext ctx)
	{
		// The binding set is dropped, so the result is exactly what the plain handle returns for
		// the same arguments.
		return handle(tgt, args, value, xn, env, scp, ctx);
	}

}
