package com.velmetia.ocl.functions;

import com.velmetia.obf.condition.ConditionCheck;
import com.velmetia.obf.condition.Expression2;
import com.velmetia.obf.evaluation.EvaluationEnvironment;
import com.velmetia.obf.evaluation.ExecutionScope;
import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.BinaryNode;
import com.velmetia.obf.expression.CommutativeBinaryNode;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.IntLiteralNode;
import com.velmetia.obf.expression.NotEqualNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.feature.Converter;
import com.velmetia.obf.feature.FeatureModuleType;
import com.velmetia.obf.feature.FunctionCheck;
import com.velmetia.obf.resolve.ResolveException;
import com.velmetia.obf.result.BooleanValue;
import com.velmetia.obf.result.ConstantValue;
import com.velmetia.obf.result.EvalResult;
import com.velmetia.obf.template.TemplateKey;
import com.velmetia.obf.types.TypeServices;

import java.util.List;

public class LengthFunction extends FeatureModuleType {
    private static final long serialVersionUID = 1L;

    /**
     * Compares the length of a string with the integer literal taken from the comparison node that
     * replaces the call.
     */
    private class LengthCheck extends FunctionCheck {
        private boolean initialized = false;
        private boolean negated = false;
        /**
         * Stays -1 until a comparison with an integer literal is read. String.length() is never
         * -1, so while it stays -1 no string has the required length.
         */
        private int length = -1;

        /**
         * This constructor leaves the check uninitialized until updateFunction receives a
         * BinaryNode.
         */
        public LengthCheck(List<Operand> targets, TemplateKey parentKey, List<Converter> afterConverters) {
            super(targets, parentKey, afterConverters);
        }

        public LengthCheck(Operand function, TemplateKey parentKey, List<Converter> afterConverters) {
            super(function, parentKey, afterConverters);
            initialize(function);
        }

        /**
         * Only the first comparison is read. Later calls return at once, so length and negated
         * keep their first values.
         */
        private void initialize(Operand arithmeticCheck) {
            if (initialized) {
                return;
            }
            // The function-based constructor calls this without a type check, so its function must
            // be a BinaryNode.
            BinaryNode binArithOp = (BinaryNode) arithmeticCheck;
            Operand left = binArithOp.getLeft();
            Operand right = binArithOp.getRight();
            if (left instanceof IntLiteralNode) {
                length = ((IntLiteralNode) left).getNumber().intValue();
            }
            else if (right instanceof IntLiteralNode) {
                length = ((IntLiteralNode) right).getNumber().intValue();
            }
            // A CommutativeBinaryNode sets negated. Any other BinaryNode, such as a NotEqualNode,
            // clears it.
            negated = (arithmeticCheck instanceof CommutativeBinaryNode);
            initialized = true;
        }

        @Override
        public void check(EvalResult target, Expression2 equalExpression, EvaluationEnvironment env, ExecutionScope scope, boolean immediate)
                throws ResolveException {
            if (target instanceof BooleanValue) {
                // positive means the string must have the given length. When negated is set,
                // positive follows the boolean result; otherwise it is the inverse.
                boolean positive = (negated ? ((BooleanValue) target).isTrue() : !((BooleanValue) target).isTrue());
                for (Operand cmpTarget : getTargets()) {
                    String stringConstant = evaluateString(cmpTarget, equalExpression, env, scope, immediate);
                    if (stringConstant != null) {
                        checkLength(stringConstant, positive, scope);
                    }
                }
            }
            else if (target instanceof ConstantValue) {
                ConditionCheck currentCheck = findConditionCheck(getParentKey().getExpression(), equalExpression, env, scope, immediate);
                if (currentCheck == null) {
                    return;
                }
                boolean currentNegated = currentCheck.isNegated();
                // Same rule as for a boolean result, but the negation of the found condition check
                // takes the place of the boolean.
                boolean positive = negated ? currentNegated : !currentNegated;
                CharSequence stringConstant = ((ConstantValue) target).getValue();
                String stringValue = toStringValue(stringConstant, getFunction());
                if (stringValue != null) {
                    checkLength(stringValue, positive, scope);
                }
            }
        }

        /**
         * Cancels the scope and throws whenever the length result disagrees with positive. With
         * length 3: "abc" cancels when positive is false, "ab" cancels when positive is true, and
         * "abc" passes when positive is true.
         */
        private void checkLength(String stringValue, boolean positive, ExecutionScope scope) throws ResolveException {
            if (stringValue == null) {
                return;
            }
            if (stringValue.length() == length) {
                if (!positive) {
                    scope.cancel();
                    throw ResolveException.INSTANCE;
                }
            }
            else {
                if (positive) {
                    scope.cancel();
                    throw ResolveException.INSTANCE;
                }
            }
        }

        @Override
        public Operand updateFunction(Operand arithmeticCheckFunction) {
            Operand newFunction = super.updateFunction(arithmeticCheckFunction);
            // A non-binary function still goes to the superclass but leaves length and negated
            // unchanged.
            if (arithmeticCheckFunction instanceof BinaryNode) {
                initialize(arithmeticCheckFunction);
            }
            return newFunction;
        }

    }

    public LengthFunction() {
        super(TypeServices.getInstance().getTypeSystem().getStringType(), "length", new Object[] {});
    }

    @Override
    public boolean replacesComparison() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public boolean hasTargetOperand() {
        return true;
    }

    @Override
    public Operand getTargetOperand(ExpressionNode ref) {
        return ref.getTarget();
    }

    @Override
    public FunctionCheck createTargetsCheck(List<Operand> targets, TemplateKey parentKey, List<Converter> afterConverters) {
        return new LengthCheck(targets, parentKey, afterConverters);
    }

    @Override
    public FunctionCheck createCheck(Operand function, TemplateKey parentKey, List<Converter> afterConverters) {
        return new LengthCheck(function, parentKey, afterConverters);
    }

    @Override
    public Operand getReplacedOperand(Operand ref, boolean willBeReplacedByList) {
        // When the call will not be replaced by a list, the call itself stays as the operand.
        if (!willBeReplacedByList) {
            return ref;
        }

        // handle comparison with an integer literal
        Argument equalArgument = ((Argument) ref).getParentNode();
        if ((equalArgument instanceof CommutativeBinaryNode || equalArgument instanceof NotEqualNode)) {
            BinaryNode equalNode = (BinaryNode) equalArgument;
            Operand other = (equalNode.getLeft() == ref ? equalNode.getRight() : equalNode.getLeft());
            // The whole comparison node replaces the call, which fits replacesComparison returning
            // true.
            if (other instanceof IntLiteralNode) {
                return equalNode;
            }
        }

        // A comparison with anything other than an integer literal, or no comparison at all, gives
        // no replacement.
        return null;
    }

}
