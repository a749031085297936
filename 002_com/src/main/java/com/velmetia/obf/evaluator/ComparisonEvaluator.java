/*
 * Evaluates an ordering comparison whose operator is fixed at construction, so one class serves
 * all four ordering node types the registry maps to it. Both operands are evaluated before any
 * type check, and the result is a Boolean or an exception.
 */
package com.velmetia.obf.evaluator;

import com.velmetia.ast.BinaryExpression;
import com.velmetia.obf.matching.InfoNode;

public class ComparisonEvaluator extends NodeEvaluator<BinaryExpression> {

    /**
     * Chosen by the registry per node type, for example GT for MoreOperator.
     */
    private final ComparisonOperator operator;

    public ComparisonEvaluator(ComparisonOperator operator, EvaluatorRegistry evaluator) {
        super(evaluator);
        this.operator = operator;
    }

    @Override
    public Object evaluate(BinaryExpression expressible, InfoNode infoNode) throws EvaluationException {
        Object left = evaluator.evaluate(expressible.getLeftOperand(), infoNode);
        Object right = evaluator.evaluate(expressible.getRightOperand(), infoNode);
        if(left instanceof Number && right instanceof Number) {
            Number leftNum = (Number)left;
            Number rightNum = (Number)right;
            boolean integral = isIntegral(leftNum) && isIntegral(rightNum);
            switch (operator) {
                // Integral operands are compared as long; any other operand makes the comparison
                // use double, so fractions are kept.
                case GE: if(integral ? leftNum.longValue() >= rightNum.longValue() : leftNum.doubleValue() >= rightNum.doubleValue()) return true; else return false;
                case GT: if(integral ? leftNum.longValue() > rightNum.longValue() : leftNum.doubleValue() > rightNum.doubleValue()) return true; else return false;
                case LT: if(integral ? leftNum.longValue() < rightNum.longValue() : leftNum.doubleValue() < rightNum.doubleValue()) return true; else return false;
                case LE: if(integral ? leftNum.longValue() <= rightNum.longValue() : leftNum.doubleValue() <= rightNum.doubleValue()) return true; else return false;
            }
        }
        // Reached when either operand is not a Number, null included.
        throw new EvaluationException(expressible, "Wrong argument types.", null);
    }

    /**
     * Only the four boxed integer types count; BigInteger, BigDecimal, Float or Double push the
     * comparison to double. Example: Integer 3 against Long 4 compares as longs, Integer 3 against
     * Double 3.5 as doubles.
     */
    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    public enum ComparisonOperator {
        GT,GE,LT,LE
    }
}
