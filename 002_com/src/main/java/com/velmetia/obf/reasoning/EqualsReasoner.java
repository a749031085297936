package com.velmetia.obf.reasoning;

import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.EnumLiteralValue;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.NullLiteral;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.ParseResult;
import com.velmetia.logic.EngineHandler;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.TriState;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.match.CallResolver;
import com.velmetia.obf.messages.AnalysisMessage;

import java.text.MessageFormat;
import java.util.Iterator;

/**
 * Reasons about an equality. It first compares the operands' values. If that is inconclusive and
 * an outcome is expected, it assigns values to the operands so that the outcome holds; as a last
 * resort it records the expectation as a condition of the parse result.
 */
public class EqualsReasoner extends EngineHandler<EqualsOperator> {

    public EqualsReasoner(RuleEngine2 engine) {
        super(engine);
    }

    @Override
    public TriState evaluate(ParseResultView p, ConditionExpression what, EqualsOperator curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException {
        Expressible left = curr.getLeftOperand();
        Expressible right = curr.getRightOperand();
        Value lValue = valueOf(p, what, left, c, checkNegation);
        Value rValue = valueOf(p, what, right, c, checkNegation);
        if (lValue != null && rValue != null) {
            TriState outcome = lValue.compareValue(rValue);
            if (outcome != NEUTRAL_STATE) {
                // A conclusive comparison must agree with a defined expectation.
                if (b != NEUTRAL_STATE && b != outcome) {
                    throw fail(MessageFormat.format("''{0}'' == ''{1}''", lValue.asString(), rValue.asString()), curr, p, c);
                }
                return outcome;
            }
        }
        if (b == NEUTRAL_STATE) {
            return NEUTRAL_STATE;
        }
        boolean expectEqual = b == TRUE_STATE;
        // A known text on one side is matched against the other operand.
        if (lValue instanceof StringValue) {
            return matchText(p, what, expectEqual, right, lValue.asString(), curr, c, checkNegation) ? TRUE_STATE : NEUTRAL_STATE;
        }
        if (rValue instanceof StringValue) {
            return matchText(p, what, expectEqual, left, rValue.asString(), curr, c, checkNegation) ? TRUE_STATE : NEUTRAL_STATE;
        }
        // null on one side: the variable on the other side is null exactly when equality is
        // expected.
        if (lValue instanceof NullValue && ((NullValue) lValue).isNull() && right instanceof Variable) {
            engine.processStatement(p, (Variable) right, what.getLocalVariable(), NullValue.of(expectEqual), c, checkNegation);
            return b;
        }
        if (rValue instanceof NullValue && ((NullValue) rValue).isNull() && left instanceof Variable) {
            engine.processStatement(p, (Variable) left, what.getLocalVariable(), NullValue.of(expectEqual), c, checkNegation);
            return b;
        }
        // A boolean on one side becomes an expectation for the other operand.
        if (lValue instanceof BooleanValue) {
            engine.evaluate(p, what, right, TriState.ofBoolean(expectEqual == lValue.asBoolean()), c, checkNegation);
            return b;
        }
        if (rValue instanceof BooleanValue) {
            engine.evaluate(p, what, left, TriState.ofBoolean(expectEqual == rValue.asBoolean()), c, checkNegation);
            return b;
        }
        // Nothing could be assigned: the equality is recorded with the expected result.
        ConditionExpression deferred = new ConditionExpression();
        deferred.setLocalVariable(what.getLocalVariable());
        deferred.setTruthValue(expectEqual);
        deferred.setVariable(curr);
        p.addBinding(deferred);
        return NEUTRAL_STATE;
    }

    /**
     * Null when the operand has no value yet: an unbound variable, a string with more than one
     * part, or another kind of expression.
     */
    private Value valueOf(ParseResultView p, ConditionExpression what, Expressible operand, WalkContext c, boolean checkNegation) {
        if (operand instanceof Variable) {
            if (RuleEngine2.isPassthrough(operand, checkNegation, p, c)) {
                Expression bound = p.getBindingFor((Variable) operand, c);
                if (bound instanceof ValueAccess && bound != what) {
                    return ((ValueAccess) bound).getValue();
                }
            }
        } else if (operand instanceof StringValueNode) {
            StringValueNode text = (StringValueNode) operand;
            if (text.getChildCount() == 1 && text.getFirstChild() instanceof TextNode) {
                return new StringValue(((TextNode) text.getFirstChild()).getLiteral());
            }
        } else if (operand instanceof NumberLiteral) {
            return new StringValue(((NumberLiteral) operand).getNumber().toString());
        } else if (operand instanceof EnumLiteralValue) {
            return new StringValue(((EnumLiteralValue) operand).getEnumLiteral().getLiteral());
        } else if (operand instanceof BooleanLiteral) {
            return BooleanValue.of(((BooleanLiteral) operand).isValue());
        } else if (operand instanceof NullLiteral) {
            return NullValue.of(true);
        }
        return null;
    }

    /**
     * Assigns the desired text to the operand. False without assigning when inequality is expected
     * or the operand is neither a string nor a variable. A variable whose convention rejects the
     * text fails the match.
     */
    private boolean matchText(ParseResultView p, ConditionExpression what, boolean expectEqual, Expressible operand, String desired, EqualsOperator curr, WalkContext c, boolean checkNegation) throws MatchException {
        if (!expectEqual) {
            return false;
        }
        if (operand instanceof StringValueNode) {
            return matchStringParts(p, what, (StringValueNode) operand, desired, curr, c, checkNegation);
        }
        if (operand instanceof Variable) {
            Variable variable = (Variable) operand;
            Component convention = CallResolver.findConventionTarget(variable, c.getSettings(), p, variable.getCache(), true, c);
            if (convention instanceof ParseResult && ((ParseResult) convention).evaluate(desired.toCharArray(), false) == FALSE_STATE) {
                throw fail("#1", curr, p, c);
            }
            engine.processStatement(p, variable, what.getLocalVariable(), new StringValue(desired), c, checkNegation);
            return true;
        }
        return false;
    }

    /**
     * Splits the desired text across the parts of a string: fixed parts must match in order, and a
     * variable takes the text up to the next fixed part. For example, parts "a", x, "-", y against
     * "a12-3" assign x = "12" and y = "3". Two variables in a row cannot be split.
     */
    private boolean matchStringParts(ParseResultView p, ConditionExpression what, StringValueNode string, String desired, EqualsOperator curr, WalkContext c, boolean checkNegation) throws MatchException {
        String text = desired;
        Variable pending = null;
        for (Iterator<TreeNode> it = string.childIterator(); it.hasNext();) {
            TreeNode part = it.next();
            if (part instanceof Variable) {
                if (pending != null) {
                    c.getReporter().report(AnalysisMessage.EQUALS_REASONER_UNSUPPORTED_STRING_LITERAL, string.getCache());
                    return false;
                }
                pending = (Variable) part;
            } else if (part instanceof TextNode) {
                String fixed = ((TextNode) part).getLiteral();
                int start = pending == null ? (text.startsWith(fixed) ? 0 : -1) : text.indexOf(fixed);
                if (start == -1) {
                    throw fail(MessageFormat.format("Mismatching StringLiteral: ''{0}'', text ''{1}''.", string.getCache(), desired), curr, p, c);
                }
                if (pending != null) {
                    engine.processStatement(p, pending, what.getLocalVariable(), new StringValue(text.substring(0, start)), c, checkNegation);
                    pending = null;
                }
                text = text.substring(start + fixed.length());
            } else {
                c.getReporter().report(AnalysisMessage.EQUALS_REASONER_UNSUPPORTED_STRING_LITERAL_2, part.getClass());
                return false;
            }
        }
        if (pending != null) {
            // A trailing variable takes all the remaining text.
            engine.processStatement(p, pending, what.getLocalVariable(), new StringValue(text), c, checkNegation);
        } else if (text.length() > 0) {
            throw fail(MessageFormat.format("Mismatching StringLiteral: ''{0}'' with text ''{1}''.", string.getCache(), desired), curr, p, c);
        }
        return true;
    }
}
