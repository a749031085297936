/*
 * Evaluates a conjunction with short-circuiting: a false left operand is returned without
 * evaluating the right one, and otherwise the right operand's Boolean is the result.
 */
package com.velmetia.obf.evaluator;

import com.velmetia.ast.Conjunction;
import com.velmetia.obf.matching.InfoNode;

public class AndEvaluator extends NodeEvaluator<Conjunction> {
    public AndEvaluator(EvaluatorRegistry registry) {
        super(registry);
    }

    @Override
    public Object evaluate(Conjunction expressible, InfoNode infoNode) throws EvaluationException {
        Object value = evaluator.evaluate(expressible.getLeftOperand(), infoNode);
        if (value instanceof Boolean) {
            if (!((Boolean) value)) {
                return value;
            }
            value = evaluator.evaluate(expressible.getRightOperand(), infoNode);
            if (value instanceof Boolean) {
                return value;
            }
        }
        // Reached when either evaluated operand is not a Boolean, null included; the message names
        // that value.
        throw new EvaluationException(expressible,
                new StringBuilder("Argument '").append(value).append("' not boolean.").toString(), null);
    }
}
