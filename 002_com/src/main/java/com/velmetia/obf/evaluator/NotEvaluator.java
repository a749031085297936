/*
 * Negates a boolean: the node's owner is evaluated as the operand, and any result that is not a
 * Boolean, null included, raises EvaluationException naming it.
 */
package com.velmetia.obf.evaluator;

import com.velmetia.ast.Not;
import com.velmetia.obf.matching.InfoNode;

public class NotEvaluator extends NodeEvaluator<Not> {
    public NotEvaluator(EvaluatorRegistry evaluator) {
        super(evaluator);
    }

    @Override
    public Object evaluate(Not expressible, InfoNode infoNode) throws EvaluationException {
        Object value = evaluator.evaluate(expressible.getOwner(), infoNode);
        if(value instanceof Boolean) {
            return !((Boolean) value);
        }
        throw new EvaluationException(expressible,
                new StringBuilder("Argument '").append(value).append("' not boolean.").toString(), null);
    }
}
