/*
 * Sets the new value as the name of a target that is looked up in the data values by the left-hand
 * variable's literal. An existing NamedElement is renamed at once and returned as a replacement
 * for the variable. An existing builder gets the name parameter. With no target, a default builder
 * is evaluated from the variable's convention entry, and the results reported during that
 * evaluation are returned once the name is set.
 */
package com.velmetia.uml.handlers;

import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.CodegenSource;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.results.ReplacementResult;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.umlelements.ValueMapping;
import com.velmetia.conventions.parsing.ConventionEntry;
import com.velmetia.values.AssignmentState;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.NamedElement;

public class RenameElement extends AbstractUmlOperation {

	@Override
	public Set<OperationResult> apply(Object operand, List<Node> lhsSet,
			Value newVal, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag) {
		
		// An assignment state is treated as handled without renaming.
		if (newVal instanceof AssignmentState) {
			return Collections.emptySet();		
		}
		
		Variable lhs = (Variable) lhsSet.get(0);
		String name = newVal.getStringValue();
		Object target = null;
		ParameterizedBuilder pb = null;

		Set<OperationResult> akdset = new LinkedHashSet<OperationResult>();

		boolean usePb = false;

		target = data.getValues().get(lhs.getLiteral3().getLiteral());

		if (target == null) {
			usePb = true;
			ConventionEntry conv = lhs.getValueType();

			CodegenSource cns = new CodegenSource();
			// Results reported into cns during default evaluation are collected so the caller
			// receives them; the LinkedHashSet keeps their order.
			pb = (ParameterizedBuilder) data.evaluateDefault(
					conv.getClassHandler(), lhs, cns);

			for (Iterator<?> itor = cns.resultIterator(); itor.hasNext();) {
				akdset.add((OperationResult) itor.next());
			}
		} else if (target instanceof ParameterizedBuilder) {
			usePb = true;
			pb = (ParameterizedBuilder) target;
		} else if (target instanceof NamedElement) {
			((NamedElement) target).setName(name);

			ObjectValue oref = new ObjectValue(target);

			ReplacementResult kres = new ReplacementResult();
			kres.setTarget(lhs);
			kres.setReplacement(oref);

			return Collections.singleton((OperationResult) kres);			
		}

		// An existing builder returns the still-empty akdset. If evaluateDefault gave null, or the
		// target is of another type, the method returns null.
		if (usePb && pb != null) {
			StringValue nm = new StringValue(name);
			pb.putParameter(ValueMapping.NAME_KEY, nm);

			return akdset;			
		}

		return null;
	}

}
