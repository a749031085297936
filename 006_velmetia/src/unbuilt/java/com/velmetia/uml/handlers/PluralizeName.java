/*
 * In simple evaluation mode, replaces the first left-hand node with a plural form of the new
 * value's string, returned as one replacement result. The handler does nothing when that node's
 * literal is already in scope.
 */
package com.velmetia.uml.handlers;

import com.velmetia.codegen.util.ModelMembers;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.results.ReplacementResult;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PluralizeName extends AbstractUmlOperation {

	@Override
	public Set<OperationResult> apply(Object operand,List<Node> lhs, Value newVal,
			Variable current, InfoNode data, EvaluationOptions options,
			Diagnostics diag) {
		
		Expressible first = (Expressible) lhs.get(0);

		Expressible mur = (Expressible) lhs.get(0);
		// A literal already in scope counts as handled with an empty set, and this check runs
		// before the mode check.
		if (data.getScope().contains(mur.getLiteral3())) {
			return Collections.emptySet();
		}
		
		if (options.isEnabled(EvaluationOptions.SIMPLE)){
			ReplacementResult kres = new ReplacementResult();
			kres.setTarget(first);

			String name = newVal.getStringValue();
			// toPlural runs only when pluralize changes the name; a name that pluralize returns
			// unchanged is kept as given.
			if (!name.equals(ModelMembers.pluralize(name))) {
				name = ModelMembers.toPlural(name);
			}
			
			kres.setReplacement(new StringValue(name));
			return Collections.singleton((OperationResult) kres);			
		}
		
		// Outside simple mode, the handler returns null.
		return null;
	}

}
