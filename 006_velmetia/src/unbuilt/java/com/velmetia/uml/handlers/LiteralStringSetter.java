/*
 * Sets the value of a UML LiteralString. For a pending builder, it records the value as a
 * parameter and attaches the LiteralString class handler found through the feature access module.
 * For an existing literal, it writes the string value into it directly. Any other operand throws.
 */
package com.velmetia.uml.handlers;

import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.umlelements.ValueKind;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.LiteralString;

public class LiteralStringSetter extends AbstractUmlOperation implements ClassifierActionMarker {

	@Override
	public Set<OperationResult> apply(Object operand, List<Node> lhs,
			Value newVal, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag) {
		
		if (operand instanceof ParameterizedBuilder){			
			ParameterizedBuilder pb = (ParameterizedBuilder) operand;
			pb.putParameter(ValueKind.VALUE, newVal);
			try {
				// The handler lookup can throw a checked ClassNotFoundException, which is rethrown
				// unchecked because apply declares none.
				pb.setHandler(getFeatureAccessModule().getClassHandler(
						LiteralString.class.getName()));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Classloader problems.", e);
			}
		} else if (operand instanceof LiteralString){
			((LiteralString) operand).setValue(((StringValue)newVal).getStringValue());
		} else {
			// Any operand other than a builder or a LiteralString is rejected rather than ignored;
			// both accepted branches return an empty set.
			throw new RuntimeException("Literal already created: " + operand +".");
		}
		
		return Collections.emptySet();
	}

}
