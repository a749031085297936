package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class VariableStore extends AbstractHandler
{
	/**
	 * Binds the value under the name held by the first argument, which must be a StringValueNode. Other
	 * value kinds, or a null payload, give null and leave the bindings unchanged.
	 */
	public Set<Assignment> handle(Object tgt, List<TreeNode> args, Value value, Variable xn, InfoNode env, LoadState scp, ResolverContext ctx)
	{
		Object propertyValue = null;
		if (value instanceof ObjectValue)
		{
			propertyValue = ((ObjectValue) value).getValue();
		}
		else if (value instanceof BooleanValue)
		{
			propertyValue = (Object) ((BooleanValue) value).isAssigned();
		}
		else if (value instanceof StringValue)
		{
			propertyValue = (Object) ((StringValue) value).asString();
		}
		else
		{
			return null;
		}
		if (propertyValue != null)
		{
			final String name = ((StringValueNode) args.get(0)).getLiteralText();
			// A binding with the same name is replaced.
			env.getValues().put(name, propertyValue);
			return Collections.emptySet();
		}
		return null;
	}
}
