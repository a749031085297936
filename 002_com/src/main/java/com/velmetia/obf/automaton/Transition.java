/*
 * Base for search actions: each action adds itself to its owner's action list when constructed,
 * and apply delegates to applyTo.
 */
package com.velmetia.obf.automaton;

abstract class Transition {

	protected final Transition2 owner;

	public Transition(final Transition2 owner) {
		this.owner = owner;

		owner.getActions().add(this);
	}

	public final void apply(final StateMachine.SearchState state) {
		applyTo(state);
	}

	protected abstract void applyTo(StateMachine.SearchState state);
}
