package com.velmetia.obf.evaluator;

import com.velmetia.ast.AbstractNode;
import com.velmetia.obf.matching.InfoNode;

/**
 * Yields the constant value of a literal node (boolean, number, null or enum literal), without
 * consulting infoNode.
 */
public class LiteralEvaluator extends NodeEvaluator<AbstractNode> {
    public LiteralEvaluator(EvaluatorRegistry evaluator) {
        super(evaluator);
    }

    @Override
    public Object evaluate(AbstractNode expressible, InfoNode infoNode) throws EvaluationException {
        return expressible.getValue();
    }
}
