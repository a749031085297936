/*
 * Reasons about a negation by asking the evaluator store about the operand with the opposite
 * expectation and negating what comes back. For example, expecting TRUE asks the operand for
 * FALSE, and an operand outcome of FALSE yields TRUE.
 */
package com.velmetia.obf.check;

import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.RawTextNode;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.obf.rules.Reasoner;
import com.velmetia.obf.rules.RuleException;

public class NotReasoner extends Reasoner<RawTextNode> {
	public NotReasoner(EvaluatorStore evaluators) {
		super(evaluators);
	}

	@Override
	public ConditionOutcome reason(MatchContext mc, Candidate candidate, RawTextNode view, ConditionOutcome expected, WalkContext wc, boolean strict) throws RuleException {
		Expressible operand = view.getOperand();
		ConditionOutcome negatedExpected = expected.negate();
		ConditionOutcome outcome = evaluators.reason(mc, candidate, operand, negatedExpected, wc, strict);
		return outcome.negate();
	}
}
