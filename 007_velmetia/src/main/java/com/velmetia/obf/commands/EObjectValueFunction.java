package com.velmetia.obf.commands;

import com.velmetia.codegen.oaw.util.OawUtilityImpl;
import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.result.Result;
import com.velmetia.obf.runtime.Context;
import com.velmetia.obf.runtime.Environment;
import com.velmetia.obf.runtime.Resolver;
import com.velmetia.obf.runtime.Scope;
import com.velmetia.obf.value.BooleanValue;
import com.velmetia.obf.value.EvalResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

public class EObjectValueFunction extends com.velmetia.obf.commands.BaseFunction
{
	/**
	 * Stores the evaluated value for the EObject named by the first argument. Null means nothing
	 * applied, either because the variable is not an EObject or because there is no project
	 * resource.
	 */
	public Set<Result> evaluate(Object tgt, List<Argument> args, EvalResult value, ExpressionNode xn, Environment env, Scope scp, Context ctx)
	{
		final Operand operand = (Operand) args.get(0);
		Object varValue = null;
		// Every variable in a "getSetOfEObjects" list must be an EObject. The first one that is
		// not aborts with null before anything is stored.
		if ((operand instanceof com.velmetia.obf.expression.ArgumentListBase) &&
				"getSetOfEObjects".equals(((com.velmetia.obf.expression.ArgumentListBase) operand).getName()))
		{
			List<EObject> eObjects = new ArrayList<EObject>();
			ListIterator iter = ((com.velmetia.obf.expression.ArgumentListBase) operand).iterator();
			while (iter.hasNext())
			{
				final Operand operand0 = (Operand) iter.next();
				final Object obj0 = env.getVariables().get(operand0.getIdentifier().getLiteral());
				if (obj0 instanceof EObject)
				{
					eObjects.add((EObject) obj0);
				}
				else
				{
					return null;
				}
			}
			varValue = OawUtilityImpl.toSetOfEObjects(eObjects);
		}
		else
		{
			varValue = env.getVariables().get(operand.getIdentifier().getLiteral());
		}
		if (varValue instanceof EObject)
		{
			final EObject eObject = (EObject) varValue;
			Object propertyValue = null;
			final Argument arg = args.get(1);
			if (value instanceof Resolver)
			{
				propertyValue = ((Resolver) value).getObject();
			}
			else if (value instanceof BooleanValue)
			{
				BooleanValue result = (BooleanValue) value;
				propertyValue = result.booleanValue();
				// A value already equal to the boolean literal is not stored again, and the empty
				// set marks the call as handled.
				if (arg instanceof com.velmetia.obf.expression.BooleanLiteral2)
				{
					if (propertyValue.equals(((com.velmetia.obf.expression.BooleanLiteral2) arg).getValue()))
					{
						return Collections.emptySet();
					}
				}
			}
			else
			{
				EvalResult result = value;
				// When the second argument is a ListNode, this value must not be null, because
				// equals is called on it.
				propertyValue = result.getValue();
				if (arg instanceof com.velmetia.obf.expression.ListNode)
				{
					final String str = (String) ((com.velmetia.obf.expression.ListNode) arg).getValue();
					if (propertyValue.equals(str))
					{
						return Collections.emptySet();
					}
				}
			}
			final com.velmetia.obf.workspace.Resource projectResource = env.getResource();
			if (projectResource == null)
			{
				return null;
			}
			// At least four arguments are required, and the fourth must be an int literal. Any
			// other node there fails the cast.
			final com.velmetia.obf.expression.IntLiteralNode rn = (com.velmetia.obf.expression.IntLiteralNode) args.get(3);
			env.getStorage().store(projectResource, eObject, rn.getValue().intValue(), propertyValue, ctx.getDepth());
			return Collections.emptySet();
		}
		else
		{
			return null;
		}
	}
}
