package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ModelMapper.TrackedList;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.obf.matching.ResolverContext;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This handler checks for the presence of an action that sets
 * the multiplicity of the element to 0.
 * 
 * This handler sets up the list of objects that is intended to be empty.
 * 
 */
public class ZeroFlagSetter extends AbstractHandler implements MarkerHandler {

	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature,
			Value pattern, Variable registerName, InfoNode store,
			LoadState loadState, ResolverContext helper) {
		// Only StringValue patterns are handled. Strings other than "0" still give an empty set,
		// and other patterns give null.
		if (pattern instanceof StringValue) {
			if ("0".equals(((StringValue) pattern).asString())) { //$NON-NLS-1$
				/*
				 * hold the value in suspense.
				 */
				TrackedList<?> list = new TrackedList<Object>(true);
				// A binding has no element yet, so the list goes into its holder. A binding
				// without a holder returns null and stores nothing.
				if (subject instanceof ElementBinding) {
					ObjectValue holder = ((ElementBinding)subject).getHolder();
					if (holder == null)
						return null;
					/*
					 * if this was a binding object, assign the list to its holder.
					 */
					holder.setValue(list);
				} else if (!(subject instanceof Collection && ((Collection<?>)subject).isEmpty())){
					// A real subject that is not an empty collection is only reported, not
					// emptied. The list is still stored under the key of registerName's
					// getReceiver.
					helper.getReporter().report(ReverseMessage.SET_TO_EMPTY);
				}
				
				/*
				 * keep the marker, if it was assigned.
				 */
				store.getValues().put(registerName.getReceiver().getCache().getLiteral(), list);
			}
			return Collections.emptySet();
		}
		return null;
	}
}
