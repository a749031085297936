/*
 * Switches a multiplicity element between single-valued and multivalued from an assignment state.
 * Assigned sets the upper bound to unlimited (-1), and unassigned sets it to 1. Only when both
 * types match does it return an empty set.
 */
package com.velmetia.uml.handlers;

import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.values.AssignmentState;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.MultiplicityElement;

public class MultiplicityToggle extends AbstractUmlOperation {

	@Override
	public Set<OperationResult> apply(Object operand, List<Node> lhs,
			Value newVal, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag) {
		
		if (newVal instanceof AssignmentState && operand instanceof MultiplicityElement){			
			MultiplicityElement me = (MultiplicityElement) operand;
			AssignmentState assi = (AssignmentState) newVal;
			
			// Checking first leaves a bound that already fits untouched. For example, an upper
			// bound of 5 stays 5 when assigned, and an upper of 1 stays when unassigned.
			boolean isMv = me.isMultivalued();
			
			if (assi.isAssigned()){
				if (!isMv){
					me.setUpper(-1);
				}
			} else {
				if (isMv){
					me.setUpper(1);
				}				
			}
			
			return Collections.emptySet();
		}
		
		// null when the value is not an assignment state or the operand is not a multiplicity
		// element.
		return null;
	}

}
