/*
 * Links rule objects into a doubly linked chain, each also pointing to the RuleEngine that owns
 * it; subclasses implement apply, which may throw MatchException. Each of the three setters
 * updates the counterpart on the other side, so setting either end of a link keeps both ends
 * consistent.
 */
package com.velmetia.logic;

import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.expressions.Literal;
import com.velmetia.ast.Expressible;

public abstract class Rule {

	/**
	 * setNext keeps this successor's previous pointing back here.
	 */
	private Rule next;
	private Rule previous;
	private RuleEngine owner;

	public abstract boolean apply(ParseResultView ruleNode, Literal verb, Expressible localverb, ExpressionList list, WalkContext data, boolean inWeakScope)
		throws MatchException;

	// Keeps the back reference of the next rule in sync.
	public boolean setNext(Rule value) {
		boolean changed = (false);
		if (next != value) {
			Rule prior = next;
			if (next != null) {
				// Clearing next before telling the old successor lets its setPrevious(null) call
				// back into setNext(null), find nothing to change and stop the recursion.
				next = null;
				prior.setPrevious(null);
			}
			next = value;
			if (next != null) {
				// If value already had a predecessor, that link is dropped first; e.g.
				// a.setNext(b) while c precedes b leaves c.next null.
				next.setPrevious(this);
			}
			changed = true;
		}
		return changed;
	}

	public Rule getNext() {
		return next;
	}

	// Keeps the forward reference of the previous rule in sync.
	public boolean setPrevious(Rule value) {
		boolean changed = (false);
		if (previous != value) {
			Rule prior = previous;
			if (previous != null) {
				previous = null;
				prior.setNext(null);
			}
			previous = value;
			if (previous != null) {
				previous.setNext(this);
			}
			changed = true;
		}
		return changed;
	}

	public Rule getPrevious() {
		return previous;
	}

	// Keeps the engine's rule reference in sync.
	public boolean setOwner(RuleEngine value) {
		boolean changed = (false);
		if (owner != value) {
			RuleEngine prior = owner;
			if (owner != null) {
				owner = null;
				prior.setRule(null);
			}
			owner = value;
			if (owner != null) {
				owner.setRule(this);
			}
			changed = true;
		}
		return changed;
	}

	public RuleEngine getOwner() {
		return owner;
	}

	// Drops all links.
	public void reset() {
		// Each setter also clears the counterpart, so neighbours and the engine lose their links
		// to this rule too.
		setNext(null);
		setPrevious(null);
		setOwner(null);
	}

}
