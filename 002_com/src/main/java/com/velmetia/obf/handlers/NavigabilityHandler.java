/*
 * Applies a boolean navigability flag. A property already in an association gets its navigability
 * set at once, and a pending binding records the flag under the navigable key. A property without
 * an association is left alone until the load state passes unidirectional association creation.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.PropertyMapper;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Property;

/**
 * Establish navigation for the current property, or
 * just record this and wait ...
 *
 */
public class NavigabilityHandler extends AbstractHandler implements MarkerHandler {
	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature,
			Value pattern, Variable registerName, InfoNode store,
			LoadState loadState, ResolverContext helper) {
		if (pattern instanceof BooleanValue) {
			if (subject instanceof Property) {
				BooleanValue checked = (BooleanValue) pattern;
				Property prop = (Property) subject;
				// Without an association, the flag counts as handled only after that stage; before
				// it, null is returned.
				if (prop.getAssociation() == null) {
					if (loadState.isAfter(LoadState.CREATE_UNI_ASSOCS))
						return Collections.emptySet();
				} else {
					prop.setIsNavigable(checked.isAssigned());
					return Collections.emptySet();
				}
			} else if (subject instanceof ElementBinding) {
				((ElementBinding)subject).putValue(PropertyMapper.NAVIGABLE_KEY, pattern);
			}
		}
		// Null is also returned after a binding records the flag, and for non-boolean patterns.
		return null;
	}


}
