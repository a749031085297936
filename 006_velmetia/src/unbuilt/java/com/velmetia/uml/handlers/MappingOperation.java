/*
 * Contract shared by the handlers in this package. apply gets the operand to change, the left-hand
 * nodes, the new value, the current variable, evaluation data, options and diagnostics, and
 * returns a set of results.
 */
package com.velmetia.uml.handlers;

import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.values.Value;

import java.util.List;
import java.util.Set;

public interface MappingOperation {

	public Set<OperationResult> apply(Object operand, List<Node> lhs,
			Value newVal, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag);

}
