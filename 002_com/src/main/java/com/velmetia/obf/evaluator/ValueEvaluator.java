/*
 * Evaluates a string value node to the literal text stored on it, without consulting the info node
 * or the registry.
 */
package com.velmetia.obf.evaluator;

import com.velmetia.ast.StringValueNode;
import com.velmetia.obf.matching.InfoNode;

public class ValueEvaluator extends NodeEvaluator<StringValueNode> {
    public ValueEvaluator(EvaluatorRegistry evaluator) {
        super(evaluator);
    }

    @Override
    public Object evaluate(StringValueNode expressible, InfoNode infoNode) throws EvaluationException {
        return expressible.getLiteralText();
    }
}
