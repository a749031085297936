package com.velmetia.obf.reasoning;

import com.velmetia.ast.BooleanLiteral;
import com.velmetia.logic.EngineHandler;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.TriState;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;

import java.text.MessageFormat;

/**
 * A boolean literal has its own value; an opposite expectation fails the match.
 */
public class BooleanLiteralReasoner extends EngineHandler<BooleanLiteral> {

    public BooleanLiteralReasoner(RuleEngine2 engine) {
        super(engine);
    }

    @Override
    public TriState evaluate(ParseResultView p, ConditionExpression what, BooleanLiteral curr, TriState b, WalkContext c, boolean checkNegation) throws MatchException {
        TriState value = TriState.ofBoolean(curr.isValue());
        if (b == NEUTRAL_STATE || b == value) {
            return value;
        }
        throw fail(MessageFormat.format("Assignment for ''{0}'' is not as required (in ''{1}'')", what.getName(), getClass().getName()), curr, p, c);
    }
}
