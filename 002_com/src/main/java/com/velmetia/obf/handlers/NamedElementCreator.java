/*
 * Applies a pattern's string value as the name of the element registered under the first feature
 * variable. If nothing is registered yet, the store evaluates the variable's class handler to make
 * a binding, and the sub-assignments it collects are returned. An existing binding just receives
 * the name. An existing named element is renamed at once and returned as a single assignment to
 * the variable.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.NamedElement;

/**
 * Creates elements, based on a pattern's name attribute.
 *
 */
public class NamedElementCreator extends AbstractHandler {

	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature,
			Value pattern, Variable registername, InfoNode store,
			LoadState loadState, ResolverContext helper) {
		// Boolean patterns carry no name and count as handled.
		if (pattern instanceof BooleanValue)
			return Collections.emptySet();
		Variable ril = (Variable) feature.get(0);
		String key = pattern.asString();
		
		Object matched = store.getValues().get(ril.getCache().getLiteral());
		ElementBinding binding = null;
		Set<Assignment> subdependencies = new LinkedHashSet<Assignment>();

		if (matched == null) {
			FeatureBinding kind = ril.getKind();
			AssignmentMap subassigns = new AssignmentMap();
			// evaluate fills subassigns, and these are collected for parents to absorb.
			binding = (ElementBinding) store.evaluate(kind.getClassHandler(), ril, subassigns);
			for (Iterator<Assignment> si = subassigns.assignmentIterator(); si.hasNext(); )
				subdependencies.add(si.next());
		} else if (matched instanceof ElementBinding)
			binding = (ElementBinding) matched;
		else if (matched instanceof NamedElement){
			((NamedElement) matched).setName(key);
			// Wrapping the renamed element as the variable's assignment hands it back to the
			// parent.
			ObjectValue ov = new ObjectValue(matched);
			SingleAssignment result = new SingleAssignment();
			result.setTarget(ril);
			result.addAssignment(ov);
			return Collections.<Assignment> singleton(result);
		}

		// Null results when evaluation yields nothing or the registered object is of another type.
		if (binding == null)
			return null;
		
		StringValue sv = new StringValue(key);
		binding.putValue(HandlerFactory.NAME_FEATURE, sv);
		// For a binding that already existed this set is empty; only a fresh evaluation adds
		// sub-assignments.
		return subdependencies;
	}

}
