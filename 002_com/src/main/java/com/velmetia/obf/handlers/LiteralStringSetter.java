/*
 * Sets a string literal's value from the pattern. A pending binding stores the value and is
 * switched to the LiteralString class handler, while an existing LiteralString gets the value set
 * directly.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ValueSpecificationHandler;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.LiteralString;

public class LiteralStringSetter extends AbstractHandler implements MarkerHandler {

	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature,
			Value pattern, Variable registerName, InfoNode store,
			LoadState loadState, ResolverContext helper) {
		if (subject instanceof ElementBinding) {
			ElementBinding elementBinding = (ElementBinding) subject;
			elementBinding.putValue(ValueSpecificationHandler.VALUE_FEATURE_NAME, pattern);
			try {
				// A ClassNotFoundException from the handler lookup is rethrown unchecked.
				elementBinding.setHandler(getFeatureAccessModule().getClassHandler(
						LiteralString.class.getName()));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Classloader problems.", e); //$NON-NLS-1$
			}
			return Collections.emptySet();
		} else if (subject instanceof LiteralString){
			LiteralString v2 = (LiteralString) subject;
			// The pattern is cast to StringValue here.
			v2.setValue(((StringValue)pattern).asString());
			return Collections.emptySet();
		}
		// Any other subject, including null, ends in an exception rather than a null result.
		throw new RuntimeException("Literal already created: " + subject + ".");
	}

}
