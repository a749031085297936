/*
 * Reasons about a variable's truth by looking up its binding in the match context, after first
 * moving to the enclosing binding frame whose scope matches the variable's prefix. A bound boolean
 * must agree with the expectation, a bound string counts as true when non-empty, and a pending
 * binding stays UNKNOWN. An undecided variable under an expectation becomes a deferred candidate,
 * and candidates bound to its second literals are then reasoned again in strict mode.
 */
package com.velmetia.obf.check;

import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.ast.Assignment;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.BindingFrame;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.binding.Pending;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.codegen.reverse.messages.ReasoningErrorCode;
import com.velmetia.obf.handler.HandlerKey;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.obf.rules.Reasoner;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.values.AssignmentState;
import com.velmetia.values.Value;

public class VariableReasoner extends Reasoner<Variable> {
	public VariableReasoner(EvaluatorStore evaluators) {
		super(evaluators);
	}

	@Override
	public ConditionOutcome reason(MatchContext mc, Candidate candidate, Variable variable, ConditionOutcome expected, WalkContext wc, boolean strict) throws RuleException {
		HandlerKey label = variable.getLabel();
		BindingFrame binding = candidate.getBinding();
		ErrorReporter messageLog = wc.getModel();
		Scope prefix = variable.getPrefix();
		// Use the enclosing frame that belongs to the variable's scope
		if (prefix != null) {
			// A prefixed variable without a binding frame is reported, and lookup proceeds with
			// the null binding.
			if (binding == null) {
				messageLog.add(ReasoningErrorCode.VARIABLE_NODE_REASONER_ERROR_ACCESSING_LVA, new Object[]{label});
			} else {
				// Walks up the parent chain until a frame with the prefix's scope is found. If
				// none matches, the failure is reported and the original binding is kept.
				BindingFrame retry = binding;
				do {
					if (retry.getScope() == prefix) {
						binding = retry;
						break;
					}
					retry = retry.getParent();
				} while (retry != null);
				if (retry == null) {
					messageLog.add(ReasoningErrorCode.VARIABLE_NODE_REASONER_ERROR_ACCESSING_LVA_2, new Object[]{label});
				}
			}
		}
		if (EvaluatorStore.isEvaluable(variable, strict, mc, wc)) {
			Binding resolved = mc.lookup(label, binding, wc);
			if (resolved instanceof Assignment) {
				Assignment assignment = (Assignment) resolved;
				Value value = assignment.getValue();
				if (value instanceof AssignmentState) {
					AssignmentState assignmentState = (AssignmentState) value;
					// A bound boolean contradicting the expectation, for example true while FALSE
					// is expected, aborts the match. Otherwise the boolean's own value is
					// returned.
					if (assignmentState.getBooleanValue() ? expected == FALSE : expected == TRUE) {
						if (wc.isVerbose()) {
							String msg = "ConditionExpression '" + assignment + "' should be '" + expected + "'";
							throw new RuleException(msg, variable, mc);
						}
						throw RuleException.SHARED_INSTANCE;
					}
					return assignmentState.getBooleanValue() ? TRUE : FALSE;
				}
				// Other values are judged by their text, where empty means unassigned. TRUE
				// expected on empty text, or FALSE expected on non-empty text, aborts the match.
				// With UNKNOWN expected, the length alone decides.
				String stringValue = value.getStringValue();
				if (expected == TRUE) {
					if (stringValue.length() == 0) {
						if (wc.isVerbose()) {
							String msg = "Got a SingleValueAssignement for the variable '" + label + "', which should be Assigned, but it has no value.";
							throw new RuleException(msg, variable, mc);
						}
						throw RuleException.SHARED_INSTANCE;
					}
					return TRUE;
				} else if (expected == FALSE) {
					if (stringValue.length() > 0) {
						if (wc.isVerbose()) {
							String msg = "Got a SingleValueAssignement for the variable '" + label + "', which should be Unassigned, but it has a value.";
							throw new RuleException(msg, variable, mc);
						}
						throw RuleException.SHARED_INSTANCE;
					}
					return FALSE;
				}
				if (stringValue.length() > 0) {
					return TRUE;
				}
				return FALSE;
			} else if (resolved instanceof Pending) {
				return UNKNOWN;
			}
		}
		// Also reached when the variable is not evaluable, or when its binding is neither an
		// assignment nor pending.
		if (expected == UNKNOWN) {
			return UNKNOWN;
		}
		Candidate deferred = new Candidate();
		deferred.setBinding(binding);
		deferred.setResult(expected == TRUE);
		deferred.setNode(variable);
		mc.addCandidate(deferred);
		// Each second literal bound to a candidate is reasoned again with that candidate's own
		// outcome, and other kinds of binding are skipped.
		for (HandlerKey secondLiteral : variable.getSecondLiterals()) {
			Binding secondBinding = mc.lookup(secondLiteral, binding, wc);
			if (!(secondBinding instanceof Candidate)) {
				continue;
			}
			Candidate secondCandidate = (Candidate) secondBinding;
			ConditionOutcome outcome = secondCandidate.getOutcome();
			evaluators.reason(mc, secondCandidate, secondCandidate.getNode(), outcome, wc, true);
		}
		return expected;
	}
}
