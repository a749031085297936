/*
 * Treats a literal node as true when its label's literal text is longer than two characters, and
 * false otherwise. With UNKNOWN expected that value is returned, and a matching expectation comes
 * back unchanged. A mismatch throws a RuleException, with an empty message in verbose mode.
 */
package com.velmetia.obf.check;

import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.obf.rules.Reasoner;
import com.velmetia.obf.rules.RuleException;

public class LiteralReasoner extends Reasoner<LiteralNode> {
	public LiteralReasoner(EvaluatorStore evaluators) {
		super(evaluators);
	}

	@Override
	public ConditionOutcome reason(MatchContext mc, Candidate candidate, LiteralNode literal, ConditionOutcome expected, WalkContext wc, boolean strict) throws RuleException {
		boolean hasContent = literal.getLabel().getLiteral().length() > 2;
		if (expected == UNKNOWN) {
			return hasContent ? TRUE : FALSE;
		}
		if (hasContent ? expected == TRUE : expected == FALSE) {
			return expected;
		}
		if (wc.isVerbose()) {
			throw new RuleException("", literal, mc);
		}
		throw RuleException.SHARED_INSTANCE;
	}
}
