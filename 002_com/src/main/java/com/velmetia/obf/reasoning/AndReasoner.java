package com.velmetia.obf.reasoning;

import com.velmetia.ast.Conjunction;
import com.velmetia.ast.Expressible;
import com.velmetia.logic.EngineHandler;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.TriState;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;

import java.text.MessageFormat;

/**
 * Reasons about a conjunction: a true one needs both operands true, a false one needs one false
 * operand.
 */
public class AndReasoner extends EngineHandler<Conjunction> {

    public AndReasoner(RuleEngine2 engine) {
        super(engine);
    }

    @Override
    public TriState evaluate(ParseResultView p, ConditionExpression what, Conjunction curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException {
        Expressible left = curr.getLeftOperand();
        Expressible right = curr.getRightOperand();
        TriState leftState;
        TriState rightState;
        if (b == TRUE_STATE) {
            // Each operand is required to be true, the left one first.
            leftState = engine.evaluate(p, what, left, TRUE_STATE, c, checkNegation);
            if (leftState == FALSE_STATE) {
                throw fail(MessageFormat.format("Assignment for ''{0}'' should have been true (in ''{1}'')", left, getClass().getName()), curr, p, c);
            }
            rightState = engine.evaluate(p, what, right, TRUE_STATE, c, checkNegation);
            if (rightState == FALSE_STATE) {
                throw fail(MessageFormat.format("Assignment for ''{0}'' should have been true (in ''{1}'')", right, getClass().getName()), curr, p, c);
            }
        } else if (b == FALSE_STATE) {
            // The right operand must supply the false only once the left is known true.
            leftState = engine.evaluate(p, what, left, NEUTRAL_STATE, c, checkNegation);
            rightState = engine.evaluate(p, what, right, leftState == TRUE_STATE ? FALSE_STATE : NEUTRAL_STATE, c, checkNegation);
            if (leftState == TRUE_STATE && rightState == TRUE_STATE) {
                throw new IllegalStateException();
            } else if (leftState == NEUTRAL_STATE && rightState == TRUE_STATE) {
                leftState = engine.evaluate(p, what, left, FALSE_STATE, c, checkNegation);
                if (leftState == TRUE_STATE) {
                    throw new IllegalStateException();
                }
            }
        } else {
            leftState = engine.evaluate(p, what, left, NEUTRAL_STATE, c, checkNegation);
            rightState = engine.evaluate(p, what, right, NEUTRAL_STATE, c, checkNegation);
        }
        return TriState.combine(TriState.AND_OP, leftState, rightState);
    }
}
