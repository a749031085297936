/*
 * Treats a string value of "0" as a request to empty a collection. It creates an empty ObjectList
 * and either points a builder's holder at it or reports SET_TO_EMPTY for a non-empty collection or
 * any other operand. It then stores the list in the data values under the parent node's literal.
 * Any other string is accepted without change, and non-string values give null.
 */
package com.velmetia.uml.handlers;

import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.modelmapping.UmlModelSynchronizer.ObjectList;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ZeroFlagSetter extends AbstractUmlOperation implements ClassifierActionMarker {

	@Override
	public Set<OperationResult> apply(Object operand, List<Node> lhs,
			Value newVal, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag) {
		
		if (newVal instanceof StringValue){			
			StringValue sv = (StringValue) newVal;
			
			if ("0".equals(sv.getStringValue())){
				ObjectList<Object> emptyList = new ObjectList<Object>(true);
				
				if (operand instanceof ParameterizedBuilder) {
					ObjectValue holder = ((ParameterizedBuilder) operand).getHolder();
					// Without a holder there is nothing to redirect, so the handler returns null
					// and the data map is left untouched.
					if (holder == null) {
						return null;
					}
					holder.setValue(emptyList);				
				} else if (operand instanceof Collection) {
					if (!((Collection<?>) operand).isEmpty()) {
						diag.getReport().add(ReverseMessage.SET_TO_EMPTY);
					}
				} else {
					diag.getReport().add(ReverseMessage.SET_TO_EMPTY);
				}

				// The list replaces the parent variable's entry, even when only a message was
				// reported.
				Expressible parent = current.getParentNode();
				String parentlhs = parent.getLiteral3().getLiteral();
				data.getValues().put(parentlhs, emptyList);
			}
			
			// Strings other than "0" also reach this line and count as handled.
			return Collections.emptySet();
		}

		return null;
	}	
}
