/*
 * Holds the rule state for a walk: a set of operation candidates, a set of match-group links, a
 * root ChainNode and an EvaluatorStore handler. The root step and the handler are set through
 * two-way setters. propagate visits a chain and then its parents. For each match group whose set
 * directive assigns a value with a different handler key, it filters the group's candidates by
 * their conditions and then applies the root step. Both sets are created lazily, and readers treat
 * null as empty.
 */
package com.velmetia.obf.rules;

import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.SetDirective;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.binding.Candidate;
import com.velmetia.obf.binding.MatchGroup;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.symbol.HandlerKey;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.WalkContext;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

public class RuleEngine {
	private EvaluatorStore handler;
	private ChainNode rootStep;
	/**
	 * Created on the first add; until then, counts are zero and iterators are empty.
	 */
	private FHashSet operations;
	private FHashSet links;

	/**
	 * Registers this engine with a new Registrar and RuleGroup; neither one is kept in a field
	 * here.
	 */
	public RuleEngine() {
		Registrar r = new Registrar();
		RuleGroup rg = new RuleGroup();
		r.setRuleEngine(this);
		r.setRuleGroup(rg);
	}

	/**
	 * Ignores null; returns false when the candidate is already present.
	 */
	public boolean addOperation(Candidate operation) {
		boolean changed = false;
		if (operation != null) {
			if (operations == null) {
				operations = new FHashSet();
			}
			changed = operations.add(operation);
		}
		return changed;
	}

	public boolean removeOperation(Candidate operation) {
		boolean changed = false;
		if (operations != null && operation != null) {
			changed = operations.remove(operation);
		}
		return changed;
	}

	public void clearOperations() {
		if (operations != null && operations.size() > 0) {
			operations.clear();
		}
	}

	public boolean containsOperation(Candidate operation) {
		if (operations == null || operation == null || !operations.contains(operation)) {
			return false;
		} else {
			return true;
		}
	}

	public Iterator operationIterator() {
		return operations == null ? FEmptyIterator.get() : operations.iterator();
	}

	public int operationCount() {
		return operations == null ? 0 : operations.size();
	}

	/**
	 * Maps the evaluator's outcome by direction. A backward candidate whose condition holds gives
	 * SATISFIED, UNDECIDED passes through, and every other result becomes VIOLATED. For example, a
	 * forward candidate that evaluates SATISFIED comes back VIOLATED.
	 */
	private ConditionOutcome evaluate(Chain chain, Candidate operation, WalkContext context, boolean fw) {
		ConditionOutcome result = ConditionEvaluator.evaluate(chain, operation.getCondition(),
				operation.getDirective(), context, fw);

		boolean forwardMatch = (operation != null) && !operation.isBackward();
		boolean mustUnmatch = forwardMatch && (result == ConditionOutcome.VIOLATED);
		if (mustUnmatch) return result;

		boolean backwardMatch = (operation != null) && operation.isBackward();
		boolean mustMatch = backwardMatch && (result == ConditionOutcome.SATISFIED);
		if (mustMatch) return result;

		if (result == ConditionOutcome.UNDECIDED) return result;
		return ConditionOutcome.VIOLATED;
	}

	/**
	 * Same two-way pattern as setRootStep, with EvaluatorStore.setRuleEngine as the reverse call.
	 */
	public boolean setHandler(EvaluatorStore handler) {
		boolean changed = false;
		if (this.handler != handler) {
			EvaluatorStore oldHandler = this.handler;
			if (this.handler != null) {
				this.handler = null;
				oldHandler.setRuleEngine(null);
			}
			this.handler = handler;
			if (handler != null) {
				handler.setRuleEngine(this);
			}
			changed = true;
		}
		return changed;
	}

	public EvaluatorStore getHandler() {
		return handler;
	}

	/**
	 * Returns false at once if the chain, the walk context, the root step or the context's options
	 * are missing. Otherwise it returns true only if the starting chain is still valid after every
	 * level has been walked.
	 */
	public boolean propagate(Chain chain, WalkContext walkContext) {
		Chain current = chain;
		boolean proceed = (current != null) && (walkContext != null);

		ChainNode chainNode = null;
		if (proceed) {
			chainNode = getRootStep();
			proceed = chainNode != null && walkContext.getOptions() != null;
		}
		if (!proceed) {
			return false;
		}

		// the starting chain is visited first once all preconditions hold; its parents follow
		while (true) {
			// proceed is reused as a first-pass flag; once it is cleared, each later pass moves to
			// the parent until there is none.
			if (proceed) {
				proceed = false;
			} else {
				current = current.getParent();
			}
			if (current == null) break;

			// A group is skipped unless its directive has a variable with a handler key and a
			// value expression that is neither that variable nor of the same handler key.
			for (Iterator gIt = current.iteratorOfMatchGroups(); gIt.hasNext();) {
				MatchGroup group = (MatchGroup) gIt.next();
				SetDirective da = group.getDirective();
				if (da == null) {
					continue;
				}
				Variable var = da.getVariable();
				if (var == null) {
					continue;
				}
				HandlerKey ht = var.getLiteral3();
				if (ht == null) {
					continue;
				}
				ExpressionWrapper valW = da.getValue();
				if (valW == null) {
					continue;
				}
				Expressible valE = valW.getExpression();
				if (valE == null) {
					continue;
				}
				if (valE.equals(var)) continue;

				HandlerKey vt = valE.getLiteral3();
				if (vt == null) continue;
				if (vt.equals(ht)) continue;

				// Validity is read from the starting chain, even while a parent's groups are being
				// visited.
				if (!chain.isValid()) {
					continue;
				}

				// Starts as SATISFIED, so a group with no conditioned candidates goes straight to
				// apply.
				ConditionOutcome evSt = ConditionOutcome.SATISFIED;

				if (group != null) {
					for (Iterator i = group.iteratorOfCandidates(); i.hasNext();) {
						Candidate x = (Candidate) i.next();
						Expressible y = x.getCondition();
						// After a candidate yields VIOLATED, the remaining candidates are neither
						// evaluated nor removed.
						if (y != null && (evSt == ConditionOutcome.SATISFIED || evSt == ConditionOutcome.UNDECIDED)) {
							// A candidate that the handler finds not applicable counts as
							// satisfied.
							if (!getHandler().isApplicable(chain, x, y)) {
								evSt = ConditionOutcome.SATISFIED;
							} else {
								evSt = evaluate(chain, x, walkContext, true);
							}
							// Satisfied candidates leave the group, so a later walk checks only
							// those still pending.
							if (x != null && group != null && group.hasCandidate(x) && evSt == ConditionOutcome.SATISFIED) {
								group.removeCandidate(x);
							}
						}
					}
				}

				// A violated group is marked invalid and skipped, while the walk continues with
				// the other groups.
				if (evSt == ConditionOutcome.VIOLATED) {
					group.setValid(false);
					continue;
				}

				// The starting chain serves as the match context. A RuleException invalidates it,
				// records its error link and ends the walk with false.
				try {
					chainNode.apply(chain, ht, valE, group, walkContext, true);
				} catch (RuleException hex) {
					chain.invalidate();
					if (chain != null) {
						chain.addErrorLink(hex.getErrorLink());
					}
					return false;
				}
			}
		}
		return !(chain == null || !chain.isValid());
	}

	@Deprecated
	private void propagateLegacy(Chain chain, ErrorReporter messageLog) {
		ChainNode chainNode = getRootStep();
		// A walk context, carrying the given reporter, is built only when a root step exists.
		WalkContext walkContext = (chainNode == null) ? null
				: new WalkContext(null, false, false, messageLog);
		int lastLinks = 0;
		int lastOps = 0;
		boolean progressed = false;

		// Repeats while the chain is valid and its group or operation count has grown since the
		// last pass. Both last counts start at zero, so a chain with any groups or operations gets
		// a first pass.
		while (chain != null && chain.isValid() &&
				(progressed || lastLinks < chain.getGroupCount() || lastOps < chain.getOperationCount())) {
			lastLinks = chain.getGroupCount();
			lastOps = chain.getOperationCount();
			progressed = false;

			// An operation is removed from the engine's set when the handler's apply reports a
			// match. A RuleException here invalidates the chain, but the loop keeps going.
			Iterator opIt = operationIterator();
			while (opIt.hasNext()) {
				Candidate operation = (Candidate) opIt.next();
				Expressible expr = operation.getCondition();
				if (expr == null) continue;
				if (chain == null || !chain.isValid()) continue;

				boolean matched = false;
				try {
					matched = getHandler().apply(chain, operation, expr,
							operation.isBackward(), walkContext, true);
				} catch (RuleException hex) {
					chain.invalidate();
					if (chain != null) {
						chain.addErrorLink(hex.getErrorLink());
					}
				}

				if (matched) {
					if (operation != null && containsOperation(operation)) {
						removeOperation(operation);
					}
				}
			}

			// Links pass the same directive filters as in propagate. A link leaves the set once
			// its group is marked invalid or the root step's apply returns true.
			Iterator linkIt = linkIterator();
			while (linkIt.hasNext()) {
				MatchGroup group = (MatchGroup) linkIt.next();
				SetDirective da = group.getDirective();
				if (da == null) continue;

				Variable var = da.getVariable();
				if (var == null) continue;

				HandlerKey ht = var.getLiteral3();
				if (ht == null) continue;

				ExpressionWrapper valW = da.getValue();
				if (valW == null) continue;

				Expressible valE = valW.getExpression();
				if (valE == null) continue;
				if (valE.equals(var)) continue;

				HandlerKey vt = valE.getLiteral3();
				if (vt == null) continue;
				if (vt.equals(ht)) continue;

				if (chain == null || !chain.isValid()) continue;

				ConditionOutcome evSt = ConditionOutcome.SATISFIED;
				boolean allMatched = false;

				if (group != null) {
					for (Iterator i = group.iteratorOfCandidates(); i.hasNext();) {
						Candidate x = (Candidate) i.next();
						Expressible y = x.getCondition();
						if (y != null && (evSt == ConditionOutcome.SATISFIED || evSt == ConditionOutcome.UNDECIDED)) {
							if (getHandler().isApplicable(chain, x, y)) {
								evSt = ConditionOutcome.SATISFIED;
							} else {
								evSt = ConditionOutcome.SATISFIED;
							}
							if (x != null && group != null && group.hasCandidate(x) && evSt == ConditionOutcome.SATISFIED) {
								group.removeCandidate(x);
							}
						}
					}
				}

				if (evSt == ConditionOutcome.VIOLATED) {
					allMatched = true;
					group.setValid(false);
				} else {
					try {
						allMatched = chainNode.apply(chain, ht, valE, group, walkContext, true);
					} catch (RuleException hex) {
						chain.invalidate();
						if (chain != null) {
							chain.addErrorLink(hex.getErrorLink());
						}
						// Unlike the operation loop, this failure ends the whole legacy walk.
						return;
					}
				}

				if (allMatched) {
					if (group != null && containsLink(group)) {
						removeLink(group);
					}
				}
			}
		}
	}

	/**
	 * Two-way link with ChainNode.setEngine; the identity check stops the two setters from calling
	 * each other again.
	 */
	public boolean setRootStep(ChainNode rootStep) {
		boolean changed = false;
		if (this.rootStep != rootStep) {
			ChainNode oldRootStep = this.rootStep;
			if (this.rootStep != null) {
				this.rootStep = null;
				oldRootStep.setEngine(null);
			}
			this.rootStep = rootStep;
			if (rootStep != null) {
				rootStep.setEngine(this);
			}
			changed = true;
		}
		return changed;
	}

	public ChainNode getRootStep() {
		return rootStep;
	}

	/**
	 * Ignores null; returns false when the group is already present.
	 */
	public boolean addLink(MatchGroup link) {
		boolean changed = false;
		if (link != null) {
			if (links == null) {
				links = new FHashSet();
			}
			changed = links.add(link);
		}
		return changed;
	}

	public boolean removeLink(MatchGroup link) {
		boolean changed = false;
		if (links != null && link != null) {
			changed = links.remove(link);
		}
		return changed;
	}

	public void clearLinks() {
		if (links != null && links.size() > 0) {
			links.clear();
		}
	}

	public boolean containsLink(MatchGroup link) {
		if (links == null || link == null || !links.contains(link)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns an empty iterator when no link has ever been added.
	 */
	public Iterator linkIterator() {
		return links == null ? FEmptyIterator.get() : links.iterator();
	}

	public int linkCount() {
		return links == null ? 0 : links.size();
	}

	/**
	 * Empties both sets and detaches the handler and the root step; the root step drops its link
	 * back to this engine.
	 */
	public void removeYou() {
		clearOperations();
		setHandler((EvaluatorStore) null);
		setRootStep((ChainNode) null);
		clearLinks();
	}
}
