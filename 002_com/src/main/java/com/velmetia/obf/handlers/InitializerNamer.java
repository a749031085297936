/*
 * Names a matched initializer with a running number kept in the parent store's properties. Each
 * assigned boolean flag increments that counter and builds a name from the prefix and the count.
 * The name goes into a pending element binding, or directly onto an existing operation.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.HandlerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Operation;

/**
 * Handler that generates a numbered name for an initializer, based on
 * a counter stored in the parent's properties.
 * 
 */
public class InitializerNamer extends AbstractHandler {

	private static final String INITIALIZER_PREFIX = "_initializer"; //$NON-NLS-1$

	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature,
			Value pattern, Variable registerName, InfoNode store,
			LoadState loadState, ResolverContext helper) {
		// An unassigned flag counts as handled, with nothing to change.
		if (pattern instanceof BooleanValue && !((BooleanValue)pattern).isAssigned())
			return Collections.emptySet();
		if (pattern instanceof BooleanValue) {
			// The first feature node names the register whose matched object receives the name.
			Expressible pattern2 = (Expressible) feature.get(0);
			Object matched = store.getValues().get(pattern2.getCache().getLiteral());
			if (matched != null) {
				Map properties = store.getParent().getProperties();
				// A missing or non-Integer counter starts from 0, so the first initializer becomes
				// _initializer1 and the next _initializer2.
				int i = 0;
				Object b = properties.get(INITIALIZER_PREFIX);
				if (b instanceof Integer)
					i = (Integer) b;
				i++;
				properties.put(INITIALIZER_PREFIX, i);
				String name = INITIALIZER_PREFIX + i;
				// Any other matched object still uses up a number but is left unnamed.
				if (matched instanceof ElementBinding)
					((ElementBinding)matched).putValue(HandlerFactory.NAME_FEATURE, new StringValue(name));
				else if (matched instanceof Operation)
					((Operation)matched).setName(name);
				return Collections.emptySet();
			}
		}
		// Null is returned for non-boolean patterns, and when no object is registered yet.
		return null;
	}
}
