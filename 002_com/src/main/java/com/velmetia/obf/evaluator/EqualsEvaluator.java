/*
 * Compares two evaluated operands: identical references, two nulls included, are equal, a single
 * null is unequal, and otherwise the left operand's equals decides, so Integer 1 and Long 1 are
 * unequal.
 */
package com.velmetia.obf.evaluator;

import com.velmetia.ast.EqualsOperator;
import com.velmetia.obf.matching.InfoNode;

public class EqualsEvaluator extends NodeEvaluator<EqualsOperator> {
    public EqualsEvaluator(EvaluatorRegistry evaluator) {
        super(evaluator);
    }

    @Override
    public Object evaluate(EqualsOperator expressible, InfoNode infoNode) throws EvaluationException {
        Object left = evaluator.evaluate(expressible.getLeftOperand(), infoNode);
        Object right = evaluator.evaluate(expressible.getRightOperand(), infoNode);
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.equals(right);
    }
}
