package com.velmetia.obf.reasoning;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Or;
import com.velmetia.logic.EngineHandler;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.TriState;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;

import java.text.MessageFormat;

/**
 * Reasons about a disjunction: a true one needs one true operand, a false one needs both operands
 * false.
 */
public class OrReasoner extends EngineHandler<Or> {

    public OrReasoner(RuleEngine2 engine) {
        super(engine);
    }

    @Override
    public TriState evaluate(ParseResultView p, ConditionExpression what, Or curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException {
        Expressible left = curr.getLeftOperand();
        Expressible right = curr.getRightOperand();
        TriState leftState;
        TriState rightState;
        if (b == TRUE_STATE) {
            // The right operand must supply the true only once the left is known false.
            leftState = engine.evaluate(p, what, left, NEUTRAL_STATE, c, checkNegation);
            rightState = engine.evaluate(p, what, right, leftState == FALSE_STATE ? TRUE_STATE : NEUTRAL_STATE, c, checkNegation);
            if (leftState == FALSE_STATE && rightState == FALSE_STATE) {
                throw new IllegalStateException();
            } else if (leftState == NEUTRAL_STATE && rightState == FALSE_STATE) {
                leftState = engine.evaluate(p, what, left, TRUE_STATE, c, checkNegation);
                if (leftState == FALSE_STATE) {
                    throw new IllegalStateException();
                }
            }
        } else if (b == FALSE_STATE) {
            // Each operand is required to be false, the left one first.
            leftState = engine.evaluate(p, what, left, FALSE_STATE, c, checkNegation);
            if (leftState == TRUE_STATE) {
                throw fail(MessageFormat.format("Assignment for ''{0}'' should have been false (in ''{1}'')", left, getClass().getName()), curr, p, c);
            }
            rightState = engine.evaluate(p, what, right, FALSE_STATE, c, checkNegation);
            if (rightState == TRUE_STATE) {
                throw fail(MessageFormat.format("Assignment for ''{0}'' should have been false (in ''{1}'')", right, getClass().getName()), curr, p, c);
            }
        } else {
            leftState = engine.evaluate(p, what, left, NEUTRAL_STATE, c, checkNegation);
            rightState = engine.evaluate(p, what, right, NEUTRAL_STATE, c, checkNegation);
        }
        return TriState.combine(TriState.OR_OP, leftState, rightState);
    }
}
