/*
 * Resolves an EObject from the first argument and stores a property value on it through the
 * environment's binder. The first argument is either a getSetOfEObjects call, whose parameters
 * must all resolve to EObjects that selectObject narrows to one, or an expression looked up
 * directly in the environment's values. The incoming Value is converted by kind: an ObjectValue is
 * unwrapped, a BooleanValue becomes its assigned flag, and any other kind becomes its string form.
 * An empty set means the value was written or already equals a literal second argument. Null means
 * no EObject or no project resource.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.codegen.oaw.util.OawUtilityImpl;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.Method;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.StringValueNode;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;

public class EObjectValueFunction extends AbstractHandler
{
	public Set<Assignment> handle(Object tgt, List<TreeNode> args, Value value, Variable xn, InfoNode env, LoadState scp, ResolverContext ctx)
	{
		final Expressible operand = (Expressible) args.get(0);
		Object varValue = null;
		// Only the method name selects the collection form. Any other Method operand is looked up
		// like an ordinary expression.
		if ((operand instanceof Method) &&
				"getSetOfEObjects".equals(((Method) operand).getName()))
		{
			List<EObject> eObjects = new ArrayList<EObject>();
			ListIterator iter = ((Method) operand).parameterIterator();
			while (iter.hasNext())
			{
				final Expressible operand0 = (Expressible) iter.next();
				final Object obj0 = env.getValues().get(operand0.getCache().getLiteral());
				// One parameter that is not an EObject aborts the whole call with null, so
				// selectObject receives only EObjects.
				if (obj0 instanceof EObject)
				{
					eObjects.add((EObject) obj0);
				}
				else
				{
					return null;
				}
			}
			varValue = OawUtilityImpl.selectObject(eObjects);
		}
		else
		{
			varValue = env.getValues().get(operand.getCache().getLiteral());
		}
		if (varValue instanceof EObject)
		{
			final EObject eObject = (EObject) varValue;
			Object propertyValue = null;
			final TreeNode arg = args.get(1);
			if (value instanceof ObjectValue)
			{
				propertyValue = ((ObjectValue) value).getValue();
			}
			else if (value instanceof BooleanValue)
			{
				BooleanValue result = (BooleanValue) value;
				propertyValue = result.isAssigned();
				if (arg instanceof BooleanLiteral)
				{
					// If the literal already matches, for example value true against literal true,
					// nothing is written. A differing literal or a non-literal argument falls
					// through to the write.
					if (propertyValue.equals(((BooleanLiteral) arg).getValue()))
					{
						return Collections.emptySet();
					}
				}
			}
			else
			{
				Value result = value;
				// When the second argument is a StringValueNode, this value must not be null, because
				// equals is called on it.
				propertyValue = result.asString();
				if (arg instanceof StringValueNode)
				{
					final String str = ((StringValueNode) arg).getLiteralText();
					// The same shortcut applies to strings: a StringValueNode whose text equals
					// the value's string form skips the write.
					if (propertyValue.equals(str))
					{
						return Collections.emptySet();
					}
				}
			}
			// The resource is checked only after the shortcuts, so an already-matching value
			// returns an empty set even without a project resource.
			final LayoutKey projectResource = env.getReference();
			if (projectResource == null)
			{
				return null;
			}
			// The fourth argument supplies the integer passed to applyValue. The third is not
			// read.
			final NumberLiteral rn = (NumberLiteral) args.get(3);
			env.getBinder().applyValue(projectResource, eObject, rn.getNumber().intValue(), propertyValue, ctx.getReporter());
			return Collections.emptySet();
		}
		else
		{
			return null;
		}
	}
}
