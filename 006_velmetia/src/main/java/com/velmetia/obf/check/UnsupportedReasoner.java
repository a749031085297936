/*
 * Declares an engine handler for binary expressions whose evaluate method throws
 * UnsupportedOperationException whatever arguments it gets. The constructor passes the rule engine
 * to the base class and stores the negated flag it receives.
 */
package com.velmetia.obf.check;

import com.velmetia.ast.BinaryExpression;
import com.velmetia.logic.EngineHandler;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.TriState;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;

public class UnsupportedReasoner extends EngineHandler<BinaryExpression> {
	private final boolean negated;

	public UnsupportedReasoner(RuleEngine2 engine, boolean negated) {
		super(engine);
		this.negated = negated;
	}

	@Override
	public TriState evaluate(ParseResultView mc, ConditionExpression candidate, BinaryExpression sEvaluable, TriState expected, WalkContext wc, boolean strict) throws MatchException {
		throw new UnsupportedOperationException();
	}
}
