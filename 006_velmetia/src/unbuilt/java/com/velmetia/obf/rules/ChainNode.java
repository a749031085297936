/*
 * An abstract step in a doubly linked chain of rule nodes, also tied to the engine that holds it
 * as its root step. A node's successor names that node as its alternative, and the engine names
 * the node as its root step. Each setter detaches the old partner, stores the new one and asks the
 * new partner to link back. Subclasses supply apply, which may throw RuleException.
 */
package com.velmetia.obf.rules;

import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.binding.MatchGroup;
import com.velmetia.obf.symbol.HandlerKey;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;

public abstract class ChainNode {
	private ChainNode successor;
	private ChainNode alternative;
	private RuleEngine engine;

	public abstract boolean apply(MatchContext context, HandlerKey handler, Expressible expression,
								  MatchGroup matchGroup, WalkContext walkContext, boolean isLegacy)
			throws RuleException;

	public boolean setSuccessor(ChainNode successor) {
		boolean changed = false;
		// The identity check ends the mutual calls, because the partner's setAlternative calls
		// back here with the value already stored.
		if (this.successor != successor) {
			ChainNode oldSuccessor = this.successor;
			if (this.successor != null) {
				// The field is cleared before the old partner is told, so its reverse call finds
				// nothing left to undo.
				this.successor = null;
				oldSuccessor.setAlternative(null);
			}
			this.successor = successor;
			if (successor != null) {
				successor.setAlternative(this);
			}
			changed = true;
		}
		return changed;
	}

	public ChainNode getSuccessor() {
		return successor;
	}

	public boolean setAlternative(ChainNode alternative) {
		boolean changed = false;
		if (this.alternative != alternative) {
			ChainNode oldAlternative = this.alternative;
			if (this.alternative != null) {
				this.alternative = null;
				oldAlternative.setSuccessor(null);
			}
			this.alternative = alternative;
			if (alternative != null) {
				alternative.setSuccessor(this);
			}
			changed = true;
		}
		return changed;
	}

	public ChainNode getAlternative() {
		return alternative;
	}

	public boolean setEngine(RuleEngine engine) {
		boolean changed = false;
		if (this.engine != engine) {
			RuleEngine oldEngine = this.engine;
			if (this.engine != null) {
				this.engine = null;
				oldEngine.setRootStep((ChainNode) null);
			}
			this.engine = engine;
			if (engine != null) {
				engine.setRootStep(this);
			}
			changed = true;
		}
		return changed;
	}

	public RuleEngine getEngine() {
		return engine;
	}

	/**
	 * Detaches the node from its successor, its alternative and its engine; each of these drops
	 * its link back to the node.
	 */
	public void removeYou() {
		setSuccessor((ChainNode) null);
		setAlternative((ChainNode) null);
		setEngine((RuleEngine) null);
	}
}
