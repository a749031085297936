/*
 * Both operands are first turned into values where possible, and a conclusive comparison is
 * checked against the expected outcome. Otherwise, when an outcome is expected, the code tries
 * these in order: a string on either side, a null on either side facing a variable, and a boolean
 * on either side. Each pushes a value or an expectation onto the other operand through the
 * evaluator store. Whatever remains unsettled becomes a deferred candidate in the match context,
 * and unsupported string shapes are reported through the walk context's error reporter.
 */
package com.velmetia.obf.check;

import com.velmetia.obf.ast.BinaryExpression;
import com.velmetia.obf.ast.BooleanLiteral;
import com.velmetia.obf.ast.Constant;
import com.velmetia.obf.ast.EnumValue;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.NullLiteral;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.binding.BindingFrame;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.component.Component;
import com.velmetia.obf.component.Lookahead;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.codegen.reverse.messages.ReasoningErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resolve.Components;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.obf.rules.Reasoner;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.values.AssignmentState;
import com.velmetia.values.NullState;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;

import java.text.MessageFormat;
import java.util.Iterator;

/**
 * Reasons about equality expressions, either by comparing the values of both operands or by
 * assigning values to variable operands so that the expected outcome holds.
 */
public class EqualsReasoner extends Reasoner<BinaryExpression> {
	public EqualsReasoner(EvaluatorStore evaluators) {
		super(evaluators);
	}

	@Override
	public ConditionOutcome reason(MatchContext mc, Candidate candidate, BinaryExpression be, ConditionOutcome expected, WalkContext wc, boolean strict) throws RuleException {
		Expressible left = be.getLeft();
		Expressible right = be.getRight();
		BindingFrame binding = candidate.getBinding();
		Value lValue = evaluateOperand(mc, left, binding, wc, strict);
		Value rValue = evaluateOperand(mc, right, binding, wc, strict);
		// Values are compared only when both operands produced one, and compareValue may still
		// answer UNKNOWN, which falls through to the assignment path.
		if (lValue != null && rValue != null) {
			ConditionOutcome outcome = lValue.compareValue(rValue);
			if (outcome != ConditionOutcome.UNKNOWN) {
				boolean equal = outcome == ConditionOutcome.TRUE;
				// Equal values pass unless FALSE is expected, and unequal values pass unless TRUE
				// is expected. For example, 'a' against 'b' reaches the throw when TRUE is
				// expected and returns FALSE when UNKNOWN is expected.
				if (!(equal && expected != FALSE)) {
					if (!(!equal && expected != TRUE)) {
						if (wc.isVerbose()) {
							String msg = "''{0}'' == ''{1}''";
							String lhs = lValue.getStringValue();
							String rhs = rValue.getStringValue();
							msg = MessageFormat.format(msg, lhs, rhs);
							throw new RuleException(msg, (Node) candidate.getNode(), mc);
						}
						throw RuleException.SHARED_INSTANCE;
					}
					return FALSE;
				}
				return TRUE;
			}
		}
		//Can't conclusively compare the values -> prepare for assignment
		if (expected == UNKNOWN) {
			return UNKNOWN;
		}
		boolean expectEqual = expected == TRUE;
		// A string on one side becomes the text to match on the other operand. When
		// matchStringOperand declines, for example for an inequality, the result stays UNKNOWN.
		if (lValue instanceof StringValue) {
			if (!matchStringOperand(mc, candidate, expectEqual, right, lValue.getStringValue(), wc, strict)) {
				return ConditionOutcome.UNKNOWN;
			}
			return TRUE;
		}
		if (rValue instanceof StringValue) {
			if (!matchStringOperand(mc, candidate, expectEqual, left, rValue.getStringValue(), wc, strict)) {
				return UNKNOWN;
			}
			return TRUE;
		}
		// A null on one side lets a variable on the other side be given a null state, after which
		// the expected outcome is returned as satisfied.
		if (lValue instanceof NullState) {
			NullState nullState = (NullState) lValue;
			if (nullState.isNull()) {
				if (right instanceof Variable) {
					assignBooleanOperand(mc, candidate, strict, right, expectEqual, nullState, wc);
					return expected;
				}
			}
		}
		if (rValue instanceof NullState) {
			NullState nullState = (NullState) rValue;
			if (nullState.isNull()) {
				if (left instanceof Variable) {
					assignBooleanOperand(mc, candidate, strict, left, expectEqual, nullState, wc);
					return expected;
				}
			}
		}
		// A boolean on one side becomes an expectation for the other operand. For example, true
		// with equality expected asks it for TRUE, and true with inequality expected asks it for
		// FALSE.
		if (lValue instanceof AssignmentState) {
			AssignmentState assignmentState = (AssignmentState) lValue;
			boolean value = assignmentState.getBooleanValue();
			assignComparedValue(mc, candidate, right, value, expectEqual, wc, strict);
			return expected;
		}
		if (rValue instanceof AssignmentState) {
			AssignmentState assignmentState = (AssignmentState) rValue;
			boolean value = assignmentState.getBooleanValue();
			assignComparedValue(mc, candidate, left, value, expectEqual, wc, strict);
			return expected;
		}
		// With no strategy applying, a new candidate sharing this binding records the wanted truth
		// value and this expression, so the match context can settle it later.
		Candidate deferred = new Candidate();
		deferred.setBinding(candidate.getBinding());
		deferred.setResult(expected == TRUE);
		deferred.setNode(be);
		mc.addCandidate(deferred);
		return UNKNOWN;
	}

	/**
	 * Equal flags give TRUE and differing flags give FALSE. For example, value false with
	 * expectEqual false asks the operand for TRUE.
	 */
	private ConditionOutcome assignComparedValue(MatchContext mc, Candidate candidate, Expressible left, boolean value, boolean expectEqual, WalkContext wc, boolean strict) throws RuleException {
		ConditionOutcome outcome = expectEqual == value ? TRUE : FALSE;
		return evaluators.reason(mc, candidate, left, outcome, wc, strict);
	}

	/**
	 * If the known side is null, equality wants the variable null and inequality wants it
	 * non-null.
	 */
	private void assignBooleanOperand(MatchContext mc, Candidate candidate, boolean strict, Expressible leftOperand, boolean expectEqual, NullState lValue, WalkContext wc) throws RuleException {
		boolean wish = lValue.isNull() ? expectEqual : !expectEqual;
		assignValue(mc, candidate, (Variable) leftOperand, NullState.of(wish), wc, strict);
	}

	/**
	 * Only equality can be turned into an assignment, so an inequality against a string returns
	 * false without touching the binding.
	 */
	private boolean matchStringOperand(MatchContext mc, Candidate candidate, boolean expectEqual, Expressible leftOperand, String desired, WalkContext wc, boolean strict) throws RuleException {
		if (!expectEqual) {
			return false;
		}
		if (leftOperand instanceof LiteralNode) {
			return matchStringLiteral(mc, candidate, (LiteralNode) leftOperand, desired, wc, strict);
		}
		if (leftOperand instanceof Variable) {
			Variable variable = (Variable) leftOperand;
			// If the variable resolves to a component that can look ahead, the desired text is
			// offered to it first, and a FALSE answer rejects the match before anything is
			// assigned.
			Component component = Components.resolveComponent(variable, wc.getOptions(), mc, leftOperand.getLabel(), true, wc);
			if (component instanceof Lookahead) {
				Lookahead lookahead = (Lookahead) component;
				char[] value = desired.toCharArray();
				if (lookahead.lookahead(value, false) == ConditionOutcome.FALSE) {
					if (wc.isVerbose()) {
						String msg = "#1";
						throw new RuleException(msg, (Node) candidate.getNode(), mc);
					}
					throw RuleException.SHARED_INSTANCE;
				}
			}
			StringValue stringValue = new StringValue(desired);
			assignValue(mc, candidate, variable, stringValue, wc, strict);
			return true;
		}
		return false;
	}

	/**
	 * Reads the operands that have a direct value: a resolved variable, a literal node with one
	 * literal child, a constant or enum value as text, a boolean as an assignment state, and null
	 * as a null state. Anything else, including an unresolved variable, gives null.
	 */
	private Value evaluateOperand(MatchContext matchContext, Expressible operand, BindingFrame binding, WalkContext wc, boolean strict) {
		if (operand instanceof Variable) {
			Value value = ((Variable) operand).resolve(matchContext, binding, wc, strict);
			if (value != null) {
				return value;
			}
		} else if (operand instanceof LiteralNode) {
			LiteralNode literalNode = (LiteralNode) operand;
			if (literalNode.getChildCount() == 1 && literalNode.getFirstChild() instanceof Literal) {
				Literal literal = (Literal) literalNode.getFirstChild();
				return new StringValue(literal.getLiteral());
			}
		} else if (operand instanceof Constant) {
			Constant constant = (Constant) operand;
			return new StringValue(constant.getValue().toString());
		} else if (operand instanceof EnumValue) {
			EnumValue enumValue = (EnumValue) operand;
			return new StringValue(enumValue.getEnumLiteral().getLiteral());
		} else if (operand instanceof BooleanLiteral) {
			BooleanLiteral booleanLiteral = (BooleanLiteral) operand;
			return AssignmentState.of(booleanLiteral.isValue());
		} else if (operand instanceof NullLiteral) {
			return NullState.of(true);
		}
		return null;
	}

	/**
	 * Consumes the desired text across the node's children from left to right, and each variable
	 * takes the text up to the next fixed part. For children x, '-', y and desired text 'ab-cd', x
	 * gets 'ab' and y gets the remaining 'cd'.
	 */
	private boolean matchStringLiteral(MatchContext mc, Candidate candidate, LiteralNode literalNode, String desired, WalkContext wc, boolean strict) throws RuleException {
		String text = desired;
		Variable pending = null;
		Iterator<Node> it = literalNode.getChildren();
		while (it.hasNext()) {
			Node node = it.next();
			if (node instanceof Variable) {
				// Two variables in a row cannot be split apart, so this shape is reported as
				// unsupported and matching gives up.
				if (pending != null) {
					ErrorReporter ms = wc.getModel();
					ms.add(ReasoningErrorCode.EQUALS_REASONER_UNSUPPORTED_STRING_LITERAL, new Object[]{literalNode.getLabel()});
					return false;
				}
				pending = (Variable) node;
				continue;
			}
			if (node instanceof Literal) {
				String apart = ((Literal) node).getLiteral();
				if (pending == null) {
					//Fixed string
					if (!text.startsWith(apart)) {
						if (wc.isVerbose()) {
							String msg = "Mismatching StringLiteral: ''{0}'', text ''{1}''.";
							msg = MessageFormat.format(msg, literalNode.getLabel(), desired);
							throw new RuleException(msg, (Node) candidate.getNode(), mc);
						}
						throw RuleException.SHARED_INSTANCE;
					}
					// A fixed part with no variable before it must be a prefix of the remaining
					// text, and that prefix is then cut off.
					text = text.substring(apart.length());
					continue;
				}
				// After a variable, the first occurrence of the fixed part ends the variable's
				// text.
				int start = text.indexOf(apart);
				if (start == -1) {
					if (wc.isVerbose()) {
						String msg = "Mismatching StringLiteral: ''{0}'', text ''{1}''.";
						msg = MessageFormat.format(msg, literalNode.getLabel(), desired);
						throw new RuleException(msg, (Node) candidate.getNode(), mc);
					}
					throw RuleException.SHARED_INSTANCE;
				}
				String substring = text.substring(0, start);
				StringValue stringValue = new StringValue(substring);
				assignValue(mc, candidate, pending, stringValue, wc, strict);
				text = text.substring(start + apart.length());
				pending = null;
				continue;
			}
			ErrorReporter ms = wc.getModel();
			ms.add(ReasoningErrorCode.EQUALS_REASONER_UNSUPPORTED_STRING_LITERAL_2, new Object[]{node.getClass()});
			return false;
		}
		if (pending == null) {
			// Leftover text with no variable left to take it fails the match. A trailing variable
			// instead takes all remaining text, even when it is empty.
			if (text.length() > 0) {
				if (wc.isVerbose()) {
					String msg = "Mismatching StringLiteral: ''{0}'' with text ''{1}''.";
					msg = MessageFormat.format(msg, literalNode.getLabel(), desired);
					throw new RuleException(msg, (Node) candidate.getNode(), mc);
				}
				throw RuleException.SHARED_INSTANCE;
			}
		} else {
			StringValue stringValue = new StringValue(text);
			assignValue(mc, candidate, pending, stringValue, wc, strict);
		}
		return true;
	}

	private void assignValue(MatchContext mc, Candidate candidate, Variable variable, Value result, WalkContext wc, boolean strict) throws RuleException {
		BindingFrame binding = candidate.getBinding();
		evaluators.assign(mc, variable, binding, result, wc, strict);
	}
}
