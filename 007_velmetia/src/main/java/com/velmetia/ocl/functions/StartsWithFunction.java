package com.velmetia.ocl.functions;

import com.velmetia.obf.condition.ConditionCheck;
import com.velmetia.obf.condition.Expression2;
import com.velmetia.obf.evaluation.EvaluationEnvironment;
import com.velmetia.obf.evaluation.ExecutionScope;
import com.velmetia.obf.expression.ArgumentList;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.ListNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.obf.expression.StringNode;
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

public class StartsWithFunction extends FeatureModuleType {

    private static final long serialVersionUID = 1L;

    private class StartsWithCheck extends FunctionCheck {
        private boolean initialized = false;
        private String literal;
        /**
         * After initialize, exactly one of literal and expr is set. checkPrefix uses literal first
         * if it is set.
         */
        private ExpressionNode expr;

        /**
         * This constructor leaves both unset until updateFunction runs. Until then checkPrefix
         * returns without checking anything.
         */
        public StartsWithCheck(List<Operand> targets, TemplateKey parentKey, List<Converter> afterConverters) {
            super(targets, parentKey, afterConverters);
        }

        public StartsWithCheck(Operand function, TemplateKey parentKey, List<Converter> afterConverters) {
            super(function, parentKey, afterConverters);
            initialize(function);
        }

        /**
         * Accepts only an ArgumentList whose value is an ExpressionNode or a list of exactly one
         * StringNode. Anything else throws IllegalStateException. getReplacedOperand applies the
         * same rules but returns null instead, so the two must change together.
         */
        private void initialize(Operand startsWithFunction) {
            if (initialized) {
                return;
            }
            if (!(startsWithFunction instanceof ArgumentList)) {
                throw new IllegalStateException();
            }
            final Operand oper = ((ArgumentList) startsWithFunction).getArgumentValue();
            if (oper instanceof ExpressionNode) {
                expr = (ExpressionNode) oper;
            }
            else if (oper instanceof ListNode) {
                ListNode literalList = (ListNode) oper;
                if ((literalList.size() == 1) && (literalList.getFirst() instanceof StringNode)) {
                    literal = ((StringNode) literalList.getFirst()).getLiteral();
                }
                else {
                    throw new IllegalStateException();
                }
            }
            else {
                throw new IllegalStateException();
            }
            initialized = true;
        }

        @Override
        public void check(EvalResult target, Expression2 curohierachy, EvaluationEnvironment env, ExecutionScope scope, boolean immediate)
                throws ResolveException {
            if (target instanceof BooleanValue) {
                // The boolean result is used directly as the negation flag.
                boolean negated = ((BooleanValue) target).isTrue();
                for (Operand cmpTarget : getTargets()) {
                    String stringConstant = evaluateString(cmpTarget, curohierachy, env, scope, immediate);
                    if (stringConstant != null) {
                        checkPrefix(stringConstant, curohierachy, negated, env, scope, immediate);
                    }
                }
            }
            else if (target instanceof ConstantValue) {
                ConditionCheck currentCheck = findConditionCheck(getParentKey().getExpression(), curohierachy, env, scope, immediate);
                if (currentCheck == null) {
                    return;
                }
                // For a constant, the negation comes from the condition check found for the parent
                // expression.
                boolean currentNegated = currentCheck.isNegated();

                CharSequence stringConstant = ((ConstantValue) target).getValue();
                String stringValue = toStringValue(stringConstant, getFunction());
                if (stringValue != null) {
                    checkPrefix(stringValue, curohierachy, currentNegated, env, scope, immediate);
                }
            }
        }

        private void checkPrefix(String stringValue, Expression2 curohierachy, boolean negated, EvaluationEnvironment env,
                ExecutionScope scope, boolean immediate) throws ResolveException {
            String startsWithValue;
            if (literal != null) {
                startsWithValue = literal;
            }
            else if (expr != null) {
                // A prefix expression is evaluated again on every check, in the same hierarchy and
                // scope as the string.
                startsWithValue = evaluateString(expr, curohierachy, env, scope, immediate);
            }
            else {
                return;
            }
            // If the prefix does not evaluate to a string, the check is skipped.
            if (startsWithValue == null) {
                return;
            }
            boolean startsWith = stringValue.startsWith(startsWithValue);
            // Cancels when the prefix matches and negated is false, or when it does not match and
            // negated is true. With prefix "foo": "fooBar" cancels unless negated, and "barFoo"
            // cancels only when negated.
            if (negated ? !startsWith : startsWith) {
                scope.cancel();
                throw ResolveException.INSTANCE;
            }
        }

        @Override
        public Operand updateFunction(Operand function) {
            Operand newFunction = super.updateFunction(function);
            // Every function is passed to initialize here, so a non-ArgumentList throws unless the
            // check is already initialized.
            initialize(function);
            return newFunction;
        }

    }

    public StartsWithFunction() {
        super(TypeServices.getInstance().getTypeSystem().getStringType(), "startsWith", new Object[] { TypeServices.getInstance().getTypeSystem().getStringType() });
    }

    @Override
    public FunctionCheck createTargetsCheck(List<Operand> targets, TemplateKey parentKey, List<Converter> afterConverters) {
        return new StartsWithCheck(targets, parentKey, afterConverters);
    }

    @Override
    public FunctionCheck createCheck(Operand function, TemplateKey parentKey, List<Converter> afterConverters) {
        return new StartsWithCheck(function, parentKey, afterConverters);
    }

    @Override
    public Operand getTargetOperand(ExpressionNode ref) {
        return ref.getTarget();
    }

    @Override
    public Operand getReplacedOperand(Operand ref, boolean willBeReplacedByList) {
        // Returning null rejects the call as a replacement; an accepted call is kept as ref
        // itself.
        if (!(ref instanceof ArgumentList)) {
            return null;
        }
        final Operand oper = ((ArgumentList) ref).getArgumentValue();
        if (oper instanceof ExpressionNode) {
            // expressions are accepted as they are
        }
        else if (oper instanceof ListNode) {
            ListNode literalList = (ListNode) oper;
            if ((literalList.size() == 1) && (literalList.getFirst() instanceof StringNode)) {
                // a single string literal is accepted
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
        return ref;
    }

    @Override
    public boolean hasTargetOperand() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

}
