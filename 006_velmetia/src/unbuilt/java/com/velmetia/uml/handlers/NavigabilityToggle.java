/*
 * Sets whether a property is navigable from an assignment state. A property that belongs to an
 * association is changed directly, and a pending builder gets the state as its IS_NAVIGABLE
 * parameter.
 */
package com.velmetia.uml.handlers;

import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.umlelements.PropertyFeature;
import com.velmetia.values.AssignmentState;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Property;

public class NavigabilityToggle extends AbstractUmlOperation implements ClassifierActionMarker {

	@Override
	public Set<OperationResult> apply(Object operand, List<Node> lhs,
			Value newVal, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag){	
		
		if (newVal instanceof AssignmentState){
			
			if (operand instanceof Property){
				AssignmentState as = (AssignmentState) newVal;
				Property prop = (Property) operand;
				
				// A property outside an association is left unchanged. It counts as handled with
				// an empty set only when CREATE_UNI_ASSOCS is enabled; otherwise it falls through
				// to null.
				if (prop.getAssociation() != null){
					prop.setIsNavigable(as.isAssigned());
					return Collections.emptySet();
				} else if (options.isEnabled(EvaluationOptions.CREATE_UNI_ASSOCS)){
					return Collections.emptySet();
				}
				
			} else if (operand instanceof ParameterizedBuilder){
				((ParameterizedBuilder)(operand)).putParameter(
						PropertyFeature.IS_NAVIGABLE, newVal);
			}
		}
		
		// The builder branch also ends here, so recording the parameter still returns null, as do
		// non-assignment values and other operands.
		return null;
	}
}
