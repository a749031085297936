/*
 * When an assignment is set, renames the target stored under the first left-hand literal to
 * "_initializer" followed by a counter. The counter is kept under the same key in the static map
 * of the parent data node, so successive calls produce distinct names.
 */
package com.velmetia.uml.handlers;

import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.umlelements.ValueMapping;
import com.velmetia.values.AssignmentState;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Operation;

public class UniqueInitializerNamer extends AbstractUmlOperation {

	private static final String INITIALIZER_KEY = "_initializer";

	@Override
	public Set<OperationResult> apply(Object operand, List<Node> lhs,
			Value newVal, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag) {

		if (newVal instanceof AssignmentState) {
			// An unassigned state is handled without renaming and without touching the counter.
			if (!(((AssignmentState)newVal).isAssigned())){
				return Collections.emptySet();
			}
			
			Expressible first = (Expressible) lhs.get(0);
			String name = first.getLiteral3().getLiteral();

			Object target = data.getValues().get(name);

			if (target != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> staticMap = data.getParent().getStaticMap();

				Object obj = staticMap.get(INITIALIZER_KEY);
				// Example: with no stored counter, iValue starts at 0 and becomes 1, giving
				// "_initializer1"; the next call reads 1 and produces "_initializer2".
				int iValue = 0;

				if (obj instanceof Integer) {
					iValue = (Integer) obj;
				}

				iValue++;

				staticMap.put(INITIALIZER_KEY, iValue);

				name = INITIALIZER_KEY + iValue;

				// Targets that are neither a builder nor an Operation still advance the counter
				// but are not renamed.
				if (target instanceof ParameterizedBuilder) {
					((ParameterizedBuilder) target).putParameter(ValueMapping.NAME_KEY, new StringValue(name));
				} else if (target instanceof Operation) {
					((Operation) target).setName(name);
				}
				
				return Collections.emptySet();
			}
		}

		// null when the value is not an assignment state or nothing is stored under the name.
		return null;
	}

}
