package com.velmetia.obf.handlers;

import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Element;

/**
 * Simple handler to add a keyword to an Element.
 *
 */
public class KeywordAdder extends AbstractHandler {

	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature, Value pattern, Variable registerName,
			InfoNode store, LoadState loadState, ResolverContext helper) {
		if (subject instanceof Element) {
			// The first feature node must be a StringValueNode, and the pattern must be a
			// BooleanValue, or the casts throw.
			String value = ((StringValueNode)feature.get(0)).getLiteralText();
			// "pluralized" is never added or recorded as a keyword.
			if (!"pluralized".equals(value)) {
				// An assigned flag adds the keyword; otherwise the keyword (and an annotation it
				// leaves empty) is removed from the element.
				if (((BooleanValue)pattern).isAssigned())
					((Element)subject).addKeyword(value);
				else
					UmlLabUtil.getInstance().removeKeywordAndAnnotation((Element)subject, value);
				}
			return Collections.emptySet();
		}
		// Subjects that are not Elements give null.
		return null;
	}

}
