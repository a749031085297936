/*
 * Checks a boolean literal against the outcome expected of it. With UNKNOWN expected it reports
 * the literal's own value, and a matching expectation is returned unchanged. A mismatch, such as
 * literal false with TRUE expected, raises a RuleException; only in verbose mode is the exception
 * built with a message naming the candidate's key.
 */
package com.velmetia.obf.check;

import com.velmetia.obf.ast.BooleanLiteral;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.obf.rules.Reasoner;
import com.velmetia.obf.rules.RuleException;

import java.text.MessageFormat;

public class BooleanReasoner extends Reasoner<BooleanLiteral> {
	public BooleanReasoner(EvaluatorStore evaluators) {
		super(evaluators);
	}

	@Override
	public ConditionOutcome reason(MatchContext mc, Candidate candidate, BooleanLiteral sEvaluable, ConditionOutcome expected, WalkContext wc, boolean strict) throws RuleException {
		boolean value = sEvaluable.isValue();
		if (expected == UNKNOWN) {
			return value ? TRUE : FALSE;
		}
		if (value ? expected == TRUE : expected == FALSE) {
			return expected;
		}
		if (wc.isVerbose()) {
			String msg = "Assignment for ''{0}'' is not as required (in ''{1}'')";
			msg = MessageFormat.format(msg, candidate.getKey(), getClass().getName());
			throw new RuleException(msg, (Node) candidate.getNode(), mc);
		}
		throw RuleException.SHARED_INSTANCE;
	}
}
