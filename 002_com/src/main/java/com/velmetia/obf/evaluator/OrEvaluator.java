/*
 * Evaluates a disjunction with short-circuiting: a true left operand is returned without
 * evaluating the right one, and otherwise the right operand's Boolean is the result. A non-Boolean
 * or null operand at either step raises EvaluationException naming the value.
 */
package com.velmetia.obf.evaluator;

import com.velmetia.ast.Or;
import com.velmetia.obf.matching.InfoNode;

public class OrEvaluator extends NodeEvaluator<Or> {
    public OrEvaluator(EvaluatorRegistry evaluator) {
        super(evaluator);
    }

    @Override
    public Object evaluate(Or expressible, InfoNode infoNode) throws EvaluationException {
        Object value = evaluator.evaluate(expressible.getLeftOperand(), infoNode);
        if (value instanceof Boolean) {
            if ((Boolean) value) {
                return value;
            }
            value = evaluator.evaluate(expressible.getRightOperand(), infoNode);
            if (value instanceof Boolean) {
                return value;
            }
        }
        throw new EvaluationException(expressible,
                new StringBuilder("Argument '").append(value).append("' not boolean.").toString(), null);
    }
}
