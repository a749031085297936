/*
 * Maps an assigned flag onto a multiplicity element's upper bound, touching the bound only when it
 * does not already match the flag.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.MultiplicityElement;

/*
 * Sets the upper bound of a multiplicity element to unlimited
 * when the flag is assigned, and to 1 otherwise.
 */
public class MultiplicityToggler extends AbstractHandler {
	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature,
			Value pattern, Variable registerName, InfoNode store,
			LoadState loadState, ResolverContext helper) {
		if (pattern instanceof BooleanValue && subject instanceof MultiplicityElement) {
			MultiplicityElement me = (MultiplicityElement) subject;
			boolean large = ((BooleanValue)pattern).isAssigned();
			boolean multi = me.isMultivalued();
			
			if (large) {
				// -1 is UML2's unlimited upper bound; an already multivalued element, for example
				// one with an upper of 5, keeps its bound.
				if (!multi)
					me.setUpper(-1);
			} else {
				// A multivalued element is cut back to 1; a single-valued one, including an upper
				// of 0, is left as is.
				if (multi)
					me.setUpper(1);
			}
			return Collections.emptySet();
		}
		// Null signals that the pattern or the subject is of another kind.
		return null;
	}

}
