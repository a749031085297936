/*
 * Holds one rule chain, a matcher and two lazily created sets, condition expressions awaiting a
 * match and expression lists awaiting the rule, and applies the rule to expression lists found on
 * a tree node and its ancestors. applyRules walks upward from a node, keeps each group whose
 * statement assigns an operand to a variable under a different cached key, settles its conditions
 * through the matcher and ConditionEvaluator, then either disables the list or calls the rule.
 * Rule, matcher and engine keep two-way links through paired setters, so setting either side
 * updates the other. A MatchException from the rule invalidates the node and stops the walk.
 */
package com.velmetia.logic;

import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Variable;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

public class RuleEngine {

	/**
	 * Null until the first addMatch; every accessor treats null as an empty set.
	 */
	private FHashSet matches;
	private RuleEngine2 matcher;
	/**
	 * Created lazily like matches; applyAll removes a list once the rule reports success on it.
	 */
	private FHashSet pending;
	private Rule rule;

	// Wires a default rule chain to this engine.
	public RuleEngine() {
		Rule handler = new ConditionalDirective();
		Rule next = new DelegatingHandler();
		// setOwner calls setRule(this), making the ConditionalDirective this engine's rule;
		// setNext then links the DelegatingHandler as its successor and sets that handler's
		// previous back to it.
		handler.setOwner(this);
		handler.setNext(next);
	}

	/**
	 * A null element is refused with false, and a duplicate also yields false because the set
	 * already holds it.
	 */
	public boolean addMatch(ConditionExpression element) {
		boolean success = (false);
		if (element != null) {
			if (matches == null) {
				matches = new FHashSet();
			}
			success = matches.add(element);
		}
		return success;
	}

	public boolean removeMatch(ConditionExpression element) {
		boolean success = (false);
		if ((matches != null) && (element != null)) {
			success = matches.remove(element);
		}
		return success;
	}

	public void clearMatches() {
		if ((matches != null) && (matches.size() > 0)) {
			matches.clear();
		}
	}

	public boolean containsMatch(ConditionExpression element) {
		if ((matches != null) && (element != null) && matches.contains(element)) {
			return true;
		}
		return false;
	}

	public Iterator matchIterator() {
		return ((matches == null) ? FEmptyIterator.get() : matches.iterator());
	}

	public int matchCount() {
		return ((matches == null) ? 0 : matches.size());
	}

	// Maps the evaluated state against the expected truth value of the condition.
	private TriState computeOutcome(TreeNode ruleNode, ConditionExpression expression, WalkContext data, boolean inEffect) {
		TriState state = null;
		// expression is dereferenced here, so callers must pass a non-null condition.
		state = ConditionEvaluator.evaluate(ruleNode, expression.getVariable(), expression.getLocalVariable(), data, inEffect);
		boolean truth = ((state != null));
		// TRUE when the condition expects true and the evaluation gave TRUE.
		truth = ((((expression != null) ? 1 : 0) > 0) && ((expression.isTruthValue() ? 1 : 0) > 0)) && (state == TriState.TRUE);
		if (truth) {
			return TriState.TRUE;
		}
		// TRUE also when the condition expects false and the evaluation gave FALSE.
		truth = ((((expression != null) ? 1 : 0) > 0) && (!expression.isTruthValue())) && (state == TriState.FALSE);
		if (truth) {
			return TriState.TRUE;
		}
		// UNDEFINED passes through whatever truth value the condition expects.
		if (state == TriState.UNDEFINED) {
			return TriState.UNDEFINED;
		}
		// Left are mismatches and a null state; e.g. expecting true but evaluating FALSE gives
		// FALSE.
		return TriState.FALSE;
	}

	// Keeps the back reference of the matcher in sync.
	public boolean setMatcher(RuleEngine2 value) {
		// Clearing the field before prior.setContext(null) means a call back into this setter
		// finds matcher already null and stops; likewise, if the new matcher calls back after
		// setContext(this), matcher already equals value and nothing changes.
		boolean changed = (false);
		if (matcher != value) {
			RuleEngine2 prior = matcher;
			if (matcher != null) {
				matcher = null;
				prior.setContext(null);
			}
			matcher = value;
			if (matcher != null) {
				matcher.setContext(this);
			}
			changed = true;
		}
		return changed;
	}

	public RuleEngine2 getMatcher() {
		return matcher;
	}

	// Walks from the node up through its parents and applies the rule to every matching expression list.
	public boolean applyRules(TreeNode ruleNode, WalkContext data) {
		// Local copy of the rule, read once before walking.
		Rule rule = null;
		boolean startAtNode = (false);

		TreeNode node = ruleNode;
		// Without a node, context, rule and context settings, the method returns false and walks
		// nothing.
		if ((node != null) && (data != null)) {
			rule = getRule();
			if ((rule != null) && (data.getSettings() != null)) {
				// When all these hold, the walk starts at ruleNode itself.
				startAtNode = (true);
			}
		}
		if (!startAtNode) {
			return false;
		}

		while (true) {
			if (startAtNode) {
				startAtNode = (false);
			} else {
				node = node.getParent();
			}
			// Past the root the walk ends; the result is true only if ruleNode is read-only, which
			// each applied list also required.
			if (node == null) {
				return ((ruleNode != null) && ruleNode.isReadOnly());
			}
			// Each group element is cast to ExpressionList.
			for (Iterator i = node.groupIterator(); i.hasNext();) {
				ExpressionList expressionList = (ExpressionList)i.next();
				Assignment statement = expressionList.getStatement();
				if (statement != null) {
					Variable directiveVar = statement.getVariable();
					if (directiveVar != null) {
						Literal key = directiveVar.getCache();
						if (key != null) {
							TermWrapper value = statement.getValue();
							if (value != null) {
								Expressible operand = value.getOperand();
								// Skips self-assignments and assignments whose two sides carry
								// equal cached literals.
								if ((operand != null) && (!operand.equals(directiveVar))) {
									Literal operandKey = operand.getCache();
									if ((operandKey != null) && (!operandKey.equals(key)) && ruleNode.isReadOnly()) {
										// Each condition with a variable is checked only while
										// outcome is TRUE or UNDEFINED, so once one yields FALSE
										// the rest are skipped and stay in the list.
										TriState outcome = TriState.TRUE;
										if (expressionList != null) {
											for (Iterator j = expressionList.conditionExpressionIterator(); j.hasNext();) {
												ConditionExpression condition = (ConditionExpression)j.next();
												Expressible var = condition.getVariable();
												if ((var != null) && ((outcome == TriState.TRUE) || (outcome == TriState.UNDEFINED))) {
													// A condition the matcher does not exempt counts as
													// met; an exempt one is evaluated through
													// computeOutcome. A matcher must be set before any
													// condition with a variable reaches here.
													if (!getMatcher().isExempt(ruleNode, condition, var)) {
														outcome = TriState.TRUE;
													} else {
														outcome = computeOutcome(ruleNode, condition, data, true);
													}
													// Met conditions are removed; e.g. with c1 met and
													// c2 evaluating FALSE, c1 is removed, c2 stays and
													// the list is disabled.
													if ((condition != null) && (expressionList != null)
															&& expressionList.containsConditionExpression(condition)
															&& (outcome == TriState.TRUE)) {
														expressionList.removeConditionExpression(condition);
													}
												}
											}
										}
										// TRUE and UNDEFINED both let the rule run with the
										// directive key and the operand.
										if (outcome == TriState.FALSE) {
											expressionList.setEnabled(false);
										} else {
											try {
												rule.apply(ruleNode, key, operand, expressionList, data, true);
											} catch (MatchException ex) {
												ruleNode.invalidate();
												if (ruleNode != null) {
													ruleNode.containsRule(ex.getState());
												}
												return false;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// Repeats matching until the node stops gaining groups or bindings.
	@Deprecated
	private void applyAll(TreeNode ruleNode, ErrorReporter monitor) {
		WalkContext data = null;
		int groups = 0;
		int bindings = 0;
		int changes = 0;

		Rule rule = getRule();
		if (rule != null) {
			data = new WalkContext(null, false, false, monitor);
		}

		// groups and bindings start at zero, so a read-only node with any groups or bindings gets
		// at least one pass; afterwards the loop repeats only if either count grew during the
		// previous pass.
		while ((ruleNode != null) && ruleNode.isReadOnly()
				&& ((changes != 0) || (groups < ruleNode.groupCount()) || (bindings < ruleNode.bindingCount()))) {
			groups = ruleNode.groupCount();
			bindings = ruleNode.bindingCount();
			changes = 0;

			// Conditions the matcher finds satisfied against their expected truth value leave the
			// matches set; a MatchException here invalidates the node, yet the loop goes on with
			// the next condition.
			for (Iterator k = matchIterator(); k.hasNext();) {
				ConditionExpression condition = (ConditionExpression)k.next();
				Expressible var = condition.getVariable();
				if ((var != null) && (ruleNode != null) && (ruleNode.isReadOnly())) {
					boolean satisfied = (false);
					try {
						satisfied = getMatcher().isSatisfied(ruleNode, condition, var, condition.isTruthValue(), data, true);
					} catch (MatchException ex) {
						ruleNode.invalidate();
						if (ruleNode != null) {
							ruleNode.containsRule(ex.getState());
						}
					}
					if (satisfied) {
						if ((condition != null) && containsMatch(condition)) {
							removeMatch(condition);
						}
					}
				}
			}

			// Pending lists pass the same statement filter as in applyRules, but each condition
			// with a variable is taken as met and removed, so outcome stays TRUE and the rule is
			// tried on each list that passes.
			for (Iterator k = pendingIterator(); k.hasNext();) {
				ExpressionList expressionList = (ExpressionList)k.next();
				Assignment statement = expressionList.getStatement();
				if (statement != null) {
					Variable directiveVar = statement.getVariable();
					if (directiveVar != null) {
						Literal key = directiveVar.getCache();
						if (key != null) {
							TermWrapper value = statement.getValue();
							if (value != null) {
								Expressible operand = value.getOperand();
								if ((operand != null) && (!operand.equals(directiveVar))) {
									Literal operandKey = operand.getCache();
									if ((operandKey != null) && (!operandKey.equals(key)) && (ruleNode != null) && ruleNode.isReadOnly()) {
										TriState outcome = TriState.TRUE;
										if (expressionList != null) {
											for (Iterator m = expressionList.conditionExpressionIterator(); m.hasNext();) {
												ConditionExpression condition = (ConditionExpression)m.next();
												Expressible var = condition.getVariable();
												if ((var != null) && ((outcome == TriState.TRUE) || (outcome == TriState.UNDEFINED))) {
													if (getMatcher().isExempt(ruleNode, condition, var)) {
														outcome = TriState.TRUE;
													} else {
														outcome = TriState.TRUE;
													}
													if ((condition != null) && (expressionList != null)
															&& expressionList.containsConditionExpression(condition)
															&& (outcome == TriState.TRUE)) {
														expressionList.removeConditionExpression(condition);
													}
												}
											}
										}
										boolean result;
										if (outcome == TriState.FALSE) {
											result = (true);
											expressionList.setEnabled(false);
										} else {
											try {
												result = rule.apply(ruleNode, key, operand, expressionList, data, true);
											} catch (MatchException ex) {
												ruleNode.invalidate();
												if (ruleNode != null) {
													ruleNode.containsRule(ex.getState());
												}
												// Unlike the matches loop, an exception here ends
												// the whole method.
												return;
											}
										}
										// A list on which the rule returns true leaves the pending
										// set; one returning false stays for a later pass, if the
										// loop runs again.
										if (result) {
											if ((expressionList != null) && containsPending(expressionList)) {
												removePending(expressionList);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// Keeps the back reference of the rule in sync.
	public boolean setRule(Rule value) {
		boolean changed = (false);
		if (rule != value) {
			Rule prior = rule;
			// E.g. engine E holding R1 given R2: rule is cleared, R1.setOwner(null) calls
			// E.setRule(null), which sees no change; then R2.setOwner(E) calls E.setRule(R2),
			// which finds rule already R2.
			if (rule != null) {
				rule = null;
				prior.setOwner(null);
			}
			rule = value;
			if (rule != null) {
				rule.setOwner(this);
			}
			changed = true;
		}
		return changed;
	}

	public Rule getRule() {
		return rule;
	}

	/**
	 * Null items are refused; a duplicate returns false since the set already holds it.
	 */
	public boolean addPending(ExpressionList item) {
		boolean success = (false);
		if (item != null) {
			if (pending == null) {
				pending = new FHashSet();
			}
			success = pending.add(item);
		}
		return success;
	}

	public boolean removePending(ExpressionList item) {
		boolean success = (false);
		if ((pending != null) && (item != null)) {
			success = pending.remove(item);
		}
		return success;
	}

	public void clearPending() {
		if ((pending != null) && (pending.size() > 0)) {
			pending.clear();
		}
	}

	public boolean containsPending(ExpressionList item) {
		if ((pending != null) && (item != null) && pending.contains(item)) {
			return true;
		}
		return false;
	}

	public Iterator pendingIterator() {
		return ((pending == null) ? FEmptyIterator.get() : pending.iterator());
	}

	public int pendingCount() {
		return ((pending == null) ? 0 : pending.size());
	}

	// Drops all collections and links.
	public void reset() {
		// The two sets are emptied but kept, while unlinking the matcher and rule also clears
		// their links back to this engine.
		clearMatches();
		setMatcher(null);
		setRule(null);
		clearPending();
	}

}
