/*
 * Stores the new value's string form in the evaluation data under a fixed internal key. The
 * operand and the left-hand nodes are ignored, and the result is always an empty set.
 */
package com.velmetia.uml.handlers;

import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.values.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PathPrefixSetter extends AbstractUmlOperation {

	/**
	 * Public, so code that reads the prefix back can use the same key.
	 */
	public static final String PATH_PREFIX_KEY = "$internalPathPrefix$";

	@Override
	public Set<OperationResult> apply(Object operand, List<Node> lhs,
			Value newVal, Variable current, InfoNode data,
			EvaluationOptions options, Diagnostics diag) {
		data.getValues().put(PATH_PREFIX_KEY, newVal.getStringValue());

		return Collections.emptySet();
	}
}
