package com.velmetia.obf.check;

import com.velmetia.obf.ast.BinaryExpression;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.obf.rules.Reasoner;
import com.velmetia.obf.rules.RuleException;

/**
 * Any call to reason throws UnsupportedOperationException, whatever the operands or expectation.
 */
public class UnsupportedReasoner extends Reasoner<BinaryExpression> {
	private final boolean negated;

	public UnsupportedReasoner(EvaluatorStore evaluators, boolean negated) {
		super(evaluators);
		this.negated = negated;
	}

	@Override
	public ConditionOutcome reason(MatchContext mc, Candidate candidate, BinaryExpression sEvaluable, ConditionOutcome expected, WalkContext wc, boolean strict) throws RuleException {
		throw new UnsupportedOperationException();
	}
}
