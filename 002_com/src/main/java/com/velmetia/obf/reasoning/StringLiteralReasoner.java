package com.velmetia.obf.reasoning;

import com.velmetia.ast.StringValueNode;
import com.velmetia.logic.EngineHandler;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.TriState;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;

/**
 * A string literal is true when it holds text: its literal, quotes included, is longer than two
 * characters. An opposite expectation fails the match.
 */
public class StringLiteralReasoner extends EngineHandler<StringValueNode> {

    public StringLiteralReasoner(RuleEngine2 engine) {
        super(engine);
    }

    @Override
    public TriState evaluate(ParseResultView p, ConditionExpression what, StringValueNode curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException {
        TriState value = TriState.ofBoolean(curr.getCache().getLiteral().length() > 2);
        if (b == NEUTRAL_STATE || b == value) {
            return value;
        }
        throw fail("", curr, p, c);
    }
}
