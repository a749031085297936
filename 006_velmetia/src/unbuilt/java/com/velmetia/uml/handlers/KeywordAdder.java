/*
 * Adds or removes a UML keyword on an element according to an assignment state. The keyword text
 * comes from the first left-hand node. The keyword "pluralized" is never added or removed here,
 * although the call still returns an empty set. Non-element operands give null.
 */
package com.velmetia.uml.handlers;

import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.umlmodel.UmlModelService;
import com.velmetia.values.AssignmentState;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Element;

public class KeywordAdder extends AbstractUmlOperation {

	@Override
	public Set<OperationResult> apply(Object operand, List<Node> lhs,
			Value newVal, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag) {
		if (operand instanceof Element) {
			Expressible expr = (Expressible) lhs.get(0);
			// The first node is cast to both Expressible and LiteralNode, so the left side must be
			// a literal node.
			String kw = ((LiteralNode) expr).buildLiteral();

			if (!"pluralized".equals(kw)) {
				// newVal must be an AssignmentState here: assigned adds the keyword directly, and
				// unassigned removes it through the model service.
				if (((AssignmentState) newVal).isAssigned()) {
					((Element) operand).addKeyword(kw);
				} else {
					UmlModelService.getInstance().removeKeyword(
							(Element) operand, kw);
				}
			}

			return Collections.emptySet();
		}

		return null;
	}

}
