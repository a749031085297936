/*
 * Reasons about a conjunction by asking the evaluator store about each operand, expecting of it an
 * outcome derived from the one wanted for the whole. It then merges the two operand outcomes
 * through ConditionOutcome.combine. Expecting true forces both operands true. Expecting false
 * probes the left side first and constrains the right side only once the left is known to be true.
 */
package com.velmetia.obf.check;

import com.velmetia.obf.ast.AndOperation;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.obf.rules.Reasoner;
import com.velmetia.obf.rules.RuleException;

import java.text.MessageFormat;

public class AndReasoner extends Reasoner<AndOperation> {
	public AndReasoner(EvaluatorStore evaluators) {
		super(evaluators);
	}

	@Override
	public ConditionOutcome reason(MatchContext mc, Candidate candidate, AndOperation sub, ConditionOutcome expected, WalkContext wc, boolean strict) throws RuleException {
		Expressible left = sub.getLeft();
		Expressible right = sub.getRight();
		ConditionOutcome leftOutcome;
		ConditionOutcome rightOutcome;
		// A true conjunction needs both operands true. An operand that comes back FALSE aborts the
		// match with a RuleException, which is detailed in verbose mode and otherwise the shared
		// instance.
		if (expected == TRUE) {
			leftOutcome = evaluators.reason(mc, candidate, left, TRUE, wc, strict);
			if (leftOutcome == FALSE) {
				if (wc.isVerbose()) {
					String msg = "Assignment for ''{0}'' should have been true (in ''{1}'')";
					msg = MessageFormat.format(msg, left, getClass().getName());
					throw new RuleException(msg, sub, mc);
				}
				throw RuleException.SHARED_INSTANCE;
			}
			rightOutcome = evaluators.reason(mc, candidate, right, TRUE, wc, strict);
			if (rightOutcome == FALSE) {
				if (wc.isVerbose()) {
					String msg = "Assignment for ''{0}'' should have been true (in ''{1}'')";
					msg = MessageFormat.format(msg, right, getClass().getName());
					throw new RuleException(msg, sub, mc);
				}
				throw RuleException.SHARED_INSTANCE;
			}
		} else if (expected == FALSE) {
			leftOutcome = evaluators.reason(mc, candidate, left, UNKNOWN, wc, strict);
			// Only a left side known to be TRUE forces the right side to FALSE. For example, left
			// TRUE asks right for FALSE, while left UNKNOWN leaves right unconstrained.
			rightOutcome = evaluators.reason(mc, candidate, right, leftOutcome == TRUE ? FALSE : UNKNOWN, wc, strict);
			if (leftOutcome == TRUE && rightOutcome == TRUE) {
				throw new IllegalStateException();
			} else if (leftOutcome == UNKNOWN && rightOutcome == TRUE) {
				// The right side came back TRUE while the left was undecided, so the left is asked
				// again for FALSE, the only way left for the conjunction to be false.
				leftOutcome = evaluators.reason(mc, candidate, left, FALSE, wc, strict);
				if (leftOutcome == TRUE) {
					throw new IllegalStateException();
				}
			}
		} else {
			leftOutcome = evaluators.reason(mc, candidate, left, UNKNOWN, wc, strict);
			rightOutcome = evaluators.reason(mc, candidate, right, UNKNOWN, wc, strict);
		}
		return ConditionOutcome.combine(10, leftOutcome, rightOutcome);
	}
}
