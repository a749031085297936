/*
 * Reasons about a disjunction by asking the evaluator store about each operand, expecting of it an
 * outcome derived from the one wanted for the whole. It then merges the two operand outcomes
 * through ConditionOutcome.combine. Expecting false forces both operands false. Expecting true
 * probes the left side first and demands truth from the right only once the left is known to be
 * false.
 */
package com.velmetia.obf.check;

import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.OrOperation;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.obf.rules.Reasoner;
import com.velmetia.obf.rules.RuleException;

import java.text.MessageFormat;

public class OrReasoner extends Reasoner<OrOperation> {
	public OrReasoner(EvaluatorStore evaluators) {
		super(evaluators);
	}

	@Override
	public ConditionOutcome reason(MatchContext mc, Candidate candidate, OrOperation sub, ConditionOutcome expected, WalkContext wc, boolean strict) throws RuleException {
		Expressible left = sub.getLeft();
		Expressible right = sub.getRight();
		ConditionOutcome leftOutcome;
		ConditionOutcome rightOutcome;
		if (expected == TRUE) {
			leftOutcome = evaluators.reason(mc, candidate, left, UNKNOWN, wc, strict);
			// Only a left side known to be FALSE forces the right side to TRUE, while an undecided
			// left leaves the right unconstrained.
			rightOutcome = evaluators.reason(mc, candidate, right, leftOutcome == FALSE ? TRUE : UNKNOWN, wc, strict);
			if (leftOutcome == FALSE && rightOutcome == FALSE) {
				throw new IllegalStateException();
			} else if (leftOutcome == UNKNOWN && rightOutcome == FALSE) {
				// The right side came back FALSE while the left was undecided, so the left is
				// asked again for TRUE, the only way left for the disjunction to hold.
				leftOutcome = evaluators.reason(mc, candidate, left, TRUE, wc, strict);
				if (leftOutcome == FALSE) {
					throw new IllegalStateException();
				}
			}
		} else if (expected == FALSE) {
			// A false disjunction needs both operands false. An operand reporting TRUE aborts with
			// a RuleException, which names that operand's label in verbose mode.
			leftOutcome = evaluators.reason(mc, candidate, left, FALSE, wc, strict);
			if (leftOutcome == TRUE) {
				if (wc.isVerbose()) {
					String msg = "Assignment for ''{0}'' should have been false (in ''{1}'')";
					msg = MessageFormat.format(msg, left.getLabel(), getClass().getName());
					throw new RuleException(msg, (Node) candidate.getNode(), mc);
				}
				throw RuleException.SHARED_INSTANCE;
			}
			rightOutcome = evaluators.reason(mc, candidate, right, FALSE, wc, strict);
			if (rightOutcome == TRUE) {
				if (wc.isVerbose()) {
					String msg = "Assignment for ''{0}'' should have been false (in ''{1}'')";
					msg = MessageFormat.format(msg, right.getLabel(), getClass().getName());
					throw new RuleException(msg, (Node) candidate.getNode(), mc);
				}
				throw RuleException.SHARED_INSTANCE;
			}
		} else {
			leftOutcome = evaluators.reason(mc, candidate, left, UNKNOWN, wc, strict);
			rightOutcome = evaluators.reason(mc, candidate, right, UNKNOWN, wc, strict);
		}
		return ConditionOutcome.combine(11, leftOutcome, rightOutcome);
	}
}
