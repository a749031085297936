/*
 * Defines a parameterless length function on strings and a rule that checks a string's length
 * against an integer. Given a binary expression, initialize reads a number literal from either
 * operand into length and records whether the expression is an equality. apply gets the string
 * either by resolving each target, for a boolean value, or from a string value. It derives the
 * expected outcome, and checkLength throws MatchException when the length comparison disagrees
 * with it. adjust returns an equality with a number literal in place of the call.
 */
package com.velmetia.ocl.functions;

import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.expressions.Literal;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.rules.Rule;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.rules.Transform;

import java.util.List;

public class LengthFunction extends RuleDefinition {
    private static final long serialVersionUID = 1L;

    private class LengthCheck extends Rule {
        /**
         * Set by the first successful initialize, so later owners cannot change length or negated.
         */
        private boolean initialized = false;
        /**
         * True when the comparison is an equality; apply uses it to decide whether a true outcome
         * means the length must match.
         */
        private boolean negated = false;
        /**
         * Stays -1 when no number literal is found; no string has length -1, so every string then
         * counts as not matching.
         */
        private int length = -1;

        public LengthCheck(List<Expressible> targets, Literal parentKey, List<Transform> afterConverters) {
            super(targets, parentKey, afterConverters);
        }

        public LengthCheck(Expressible function, Literal parentKey, List<Transform> afterConverters) {
            super(function, parentKey, afterConverters);
            // The function-based path parses at once; the list-based constructor waits for
            // setOwner.
            initialize(function);
        }

        private void initialize(Expressible arithmeticCheck) {
            if (initialized) {
                return;
            }
            // The function-based constructor calls this without a type check, so its function must
            // be a binary expression.
            BinaryExpression binArithOp = (BinaryExpression) arithmeticCheck;
            // The left operand is tried first: for 3 == x, length becomes 3. If neither side is a
            // number literal, length stays -1.
            Expressible left = binArithOp.getLeftOperand();
            Expressible right = binArithOp.getRightOperand();
            if (left instanceof NumberLiteral) {
                // intValue drops any fractional part, so a literal 3.7 gives length 3.
                length = ((NumberLiteral) left).getNumber().intValue();
            }
            else if (right instanceof NumberLiteral) {
                length = ((NumberLiteral) right).getNumber().intValue();
            }
            // An equality sets negated. Any other binary expression clears it.
            negated = (arithmeticCheck instanceof EqualsOperator);
            initialized = true;
        }

        @Override
        public void apply(Value target, LocalVariableAccess equalExpression, ParseResultView env, WalkContext scope, boolean immediate)
                throws MatchException {
            if (target instanceof BooleanValue) {
                // For an equality, the boolean value is taken as it is; otherwise it is inverted.
                // With x.length() == 3 and a true value, positive is true and the string must have
                // length 3.
                boolean positive = (negated ? ((BooleanValue) target).asBoolean() : !((BooleanValue) target).asBoolean());
                // Each target is resolved to a string constant; targets that do not resolve are
                // skipped.
                for (Expressible cmpTarget : getTargets()) {
                    String stringConstant = resolveString(cmpTarget, equalExpression, env, scope, immediate);
                    if (stringConstant != null) {
                        checkLength(stringConstant, positive, scope);
                    }
                }
            }
            else if (target instanceof StringValue) {
                // For a string value, the expected outcome comes from the condition found for the
                // primary's cache; with none found there is nothing to check.
                ConditionExpression currentCheck = findAttribute(getPrimary().getCache(), equalExpression, env, scope, immediate);
                if (currentCheck == null) {
                    return;
                }
                boolean currentNegated = currentCheck.isTruthValue();
                // Same mapping as the boolean branch, with isTruthValue in place of the boolean
                // value.
                boolean positive = negated ? currentNegated : !currentNegated;
                String stringConstant = ((StringValue) target).asString();
                // The string value goes through resolveValue with the owner, and a null result
                // skips the check.
                String stringValue = resolveValue(stringConstant, getOwner());
                if (stringValue != null) {
                    checkLength(stringValue, positive, scope);
                }
            }
        }

        /**
         * Fails the match whenever the length result disagrees with positive. With
         * length 3: "abc" cancels when positive is false, "ab" cancels when positive is true, and
         * "abc" passes when positive is true.
         */
        private void checkLength(String stringValue, boolean positive, WalkContext scope) throws MatchException {
            // A null string never fails the match.
            if (stringValue == null) {
                return;
            }
            if (stringValue.length() == length) {
                if (!positive) {
                    throw MatchException.INSTANCE;
                }
            }
            else {
                if (positive) {
                    throw MatchException.INSTANCE;
                }
            }
        }

        @Override
        public Expressible setOwner(Expressible arithmeticCheckFunction) {
            Expressible newFunction = super.setOwner(arithmeticCheckFunction);
            // Only a binary expression is parsed, so other owners leave length and negated as they
            // were.
            if (arithmeticCheckFunction instanceof BinaryExpression) {
                initialize(arithmeticCheckFunction);
            }
            return newFunction;
        }

    }

    public LengthFunction() {
        // Declared on the string type with an empty parameter list.
        super(TypeSystemPlugin.getInstance().getTypeSystem().getStringType(), "length", new Object[] {});
    }

    /**
     * The engine's rule definitions are not asked this: adjust hands back the whole comparison.
     */
    public boolean replacesComparison() {
        return true;
    }

    @Override
    public boolean allowsSingleTarget() {
        // Length checks accept only lists of targets, not a single target.
        return false;
    }

    @Override
    public boolean allowsMultipleTargets() {
        return true;
    }

    @Override
    public Expressible targetOf(Variable ref) {
        // The receiver is the string whose length is measured.
        return ref.getReceiver();
    }

    @Override
    public Rule createRule(List<Expressible> targets, Literal parentKey, List<Transform> afterConverters) {
        return new LengthCheck(targets, parentKey, afterConverters);
    }

    @Override
    public Rule createRule(Expressible function, Literal parentKey, List<Transform> afterConverters) {
        return new LengthCheck(function, parentKey, afterConverters);
    }

    @Override
    public Expressible adjust(Expressible ref, boolean willBeReplacedByList) {
        // Without list replacement, the reference is returned unchanged.
        if (!willBeReplacedByList) {
            return ref;
        }

        // handle comparison with an integer literal
        TreeNode equalArgument = ((TreeNode) ref).getParent();
        if (equalArgument instanceof EqualsOperator) {
            BinaryExpression equalNode = (BinaryExpression) equalArgument;
            Expressible other = (equalNode.getLeftOperand() == ref ? equalNode.getRightOperand() : equalNode.getLeftOperand());
            if (other instanceof NumberLiteral) {
                return equalNode;
            }
        }

        // A parent that is not an equality, or an equality whose other side is not a number
        // literal, gives null.
        return null;
    }

}
