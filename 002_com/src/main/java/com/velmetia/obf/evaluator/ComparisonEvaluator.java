package com.velmetia.obf.evaluator;

import com.velmetia.ast.BinaryExpression;
import com.velmetia.obf.matching.InfoNode;

/**
 * Numeric ordering for GT, GE, LT and LE on two evaluated operands.
 */
public class ComparisonEvaluator extends NodeEvaluator<BinaryExpression> {

    private final ComparisonOperator operator;

    public ComparisonEvaluator(ComparisonOperator operator, EvaluatorRegistry evaluator) {
        super(evaluator);
        this.operator = operator;
    }

    @Override
    public Object evaluate(BinaryExpression expressible, InfoNode infoNode) throws EvaluationException {
        Object left = evaluator.evaluate(expressible.getLeft2(), infoNode);
        Object right = evaluator.evaluate(expressible.getRight2(), infoNode);
        // Both operands must be Numbers. Null, strings or booleans throw "Wrong argument types."
        if(left instanceof Number && right instanceof Number) {
            Number leftNum = (Number)left;
            Number rightNum = (Number)right;
            switch (operator) {
                // Operands are compared as long, so fractions are truncated. For example, 2.7 > 2
                // is false because both become 2.
                case GE: if(leftNum.longValue() >= rightNum.longValue() ) return true; else return false;
                case GT: if(leftNum.longValue() > rightNum.longValue() ) return true; else return false;
                case LT: if(leftNum.longValue() < rightNum.longValue() ) return true; else return false;
                case LE: if(leftNum.longValue() <= rightNum.longValue() ) return true; else return false;
            }
        }
        throw new EvaluationException(expressible, "Wrong argument types.", null);
    }

    public enum ComparisonOperator {
        GT,GE,LT,LE
    }
}
