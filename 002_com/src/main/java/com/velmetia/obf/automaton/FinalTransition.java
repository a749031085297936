/*
 * Action that, when applied to a search state, carries every search node active under its symbol
 * into the next step unchanged.
 */
package com.velmetia.obf.automaton;

import com.velmetia.ast.TreeNode;

import java.util.Set;

public class FinalTransition extends Transition {
	private final TreeNode symbol;

	public FinalTransition(final Transition2 owner, final TreeNode symbol) {
		super(owner);

		this.symbol = symbol;
	}

	@Override
	protected void applyTo(final StateMachine.SearchState state) {
		final Set<StateMachine.SearchState.SearchNode> nodes = state.activeNodes
				.get(symbol);

		// If no nodes are active for the symbol, nothing is carried forward.
		if (nodes != null)
			for (final StateMachine.SearchState.SearchNode node : nodes)
				state.addNext(node);
	}

	@Override
	public String toString() {
		return new StringBuilder().append(getClass().getSimpleName())
				.append("(").append(symbol).append(")").toString();
	}

	public TreeNode getSymbol() {
		return symbol;
	}
}
