package com.velmetia.obf.commands;

import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.collections.HandlerBase;
import com.velmetia.obf.result.Match;
import com.velmetia.obf.result.Result;
import com.velmetia.obf.runtime.Context;
import com.velmetia.obf.runtime.Environment;
import com.velmetia.obf.runtime.Resolver;
import com.velmetia.obf.runtime.Scope;
import com.velmetia.obf.value.EvalResult;
import com.velmetia.obf.workspace.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

public class ContainmentAssigner extends com.velmetia.obf.commands.BaseFunction implements ContainmentCapable
{
	/**
	 * Stores only Resolver values, and only for an EObject variable when a project resource
	 * exists. Every other case returns null without storing anything.
	 */
	public Set<Result> evaluate(Object tgt, List<Argument> args, EvalResult value, ExpressionNode xn, Environment env, Scope scp, Context ctx)
	{
		final Resource projectResource = env.getResource();
		if (projectResource == null)
		{
			return null;
		}
		final Operand operand = (Operand) args.get(0);
		Object varValue = env.getVariables().get(operand.getIdentifier().getLiteral());
		if (varValue instanceof EObject)
		{
			final EObject eObject = (EObject) varValue;
			Object propertyValue = null;
			if (value instanceof Resolver)
			{
				propertyValue = ((Resolver) value).getObject();
				// Handler values are not assigned here.
				if (propertyValue instanceof HandlerBase)
				{
					return null;
				}
				Argument arg = args.get(1);
				if (arg instanceof ExpressionNode)
				{
					ExpressionNode xnRoot = (ExpressionNode) arg;
					final Match match = new Match();
					match.setTarget(xnRoot);
					// The match carries the original Resolver, not the unwrapped object that is
					// stored.
					match.setValue(value);
					// The fourth argument must be an int literal, as in the other storing
					// functions.
					final com.velmetia.obf.expression.IntLiteralNode rn = (com.velmetia.obf.expression.IntLiteralNode) args.get(3);
					env.getStorage().store(projectResource, eObject, rn.getValue().intValue(), propertyValue, ctx.getDepth());
					return Collections.singleton((Result) match);
				}
				return null;
			}
		}
		return null;
	}
	
	/**
	 * The handler set is ignored, so this behaves exactly like evaluate.
	 */
	public Set<Result> evaluateForHandlers(Object tgt, List<Argument> args, EvalResult value, Set<HandlerBase> set, ExpressionNode xn, Environment env, Scope scp,
			Context ctx)
	{
		return evaluate(tgt, args, value, xn, env, scp, ctx);
	}

}
