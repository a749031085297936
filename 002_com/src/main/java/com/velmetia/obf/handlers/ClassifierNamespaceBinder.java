/*
 * Makes a classifier the container of each binding in the given set by putting it under the
 * eContainer key. Elements that are not classifiers are ignored, and null is returned in every
 * case, so the only effect is on the bindings.
 */
package com.velmetia.obf.handlers;

import com.velmetia.obf.assignment.Assignment;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.lattice.Value;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;

import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Classifier;

public class ClassifierNamespaceBinder extends EmptyResultHandler implements SetHandler {

	@Override
	public Set<Assignment> handle(Object element,
			List<TreeNode> nodes, Value value, Set<ElementBinding> classifierBindings,
			Variable variable, InfoNode info, LoadState state,
			ResolverContext ctx) {
		
		if (!(element instanceof Classifier)) return null;
		
		Classifier c = (Classifier) element;
		
		// An empty set leaves nothing changed.
		for (ElementBinding binding: classifierBindings) {
			binding.putValue("eContainer", new ObjectValue(c));
		}
		
		return null;
	}

}
