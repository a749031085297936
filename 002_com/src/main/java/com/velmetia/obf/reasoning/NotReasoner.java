package com.velmetia.obf.reasoning;

import com.velmetia.ast.Not;
import com.velmetia.logic.EngineHandler;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.TriState;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;

/**
 * Reasons about the operand with the negated expectation and negates the outcome.
 */
public class NotReasoner extends EngineHandler<Not> {

    public NotReasoner(RuleEngine2 engine) {
        super(engine);
    }

    @Override
    public TriState evaluate(ParseResultView p, ConditionExpression what, Not curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException {
        return engine.evaluate(p, what, curr.getOwner(), b.negate(), c, checkNegation).negate();
    }
}
