/*
 * Action that, when applied to a search state, derives a new search node from each node active
 * under the source symbol. It tags each new node with the owning transition and the current
 * position, then passes it to the next step.
 */
package com.velmetia.obf.automaton;

import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.FragmentSequence;

import java.util.Set;

public class MappingTransition extends Transition {
	private final TreeNode sourceSymbol;

	private final TreeNode targetSymbol;

	private FragmentSequence<?> sourceTransition;

	public MappingTransition(final Transition2 owner,
			final TreeNode sourceSymbol, final FragmentSequence<?> sourceTransition) {
		// The target symbol comes from the sequence's definition, or is null when no sequence is
		// given; the sequence itself is kept for applyTo.
		this(owner, sourceSymbol, sourceTransition != null ? sourceTransition
				.getDefinition() : null);
		this.sourceTransition = sourceTransition;
	}

	public MappingTransition(final Transition2 owner,
			final TreeNode sourceSymbol, final TreeNode targetSymbol) {
		super(owner);
		this.sourceSymbol = sourceSymbol;
		this.targetSymbol = targetSymbol;
	}

	@Override
	protected void applyTo(final StateMachine.SearchState state) {
		final Set<StateMachine.SearchState.SearchNode> nodes = state.activeNodes
				.get(sourceSymbol);

		if (nodes != null)
			for (final StateMachine.SearchState.SearchNode node : nodes) {
				final StateMachine.SearchState.SearchNode next;

				// A node built from the sequence takes priority. The symbol-only constructor
				// leaves sourceTransition null, so its nodes are built from targetSymbol.
				if (sourceTransition != null)
					next = state.new SearchNode(node, sourceTransition);
				else
					next = state.new SearchNode(node, targetSymbol);
				next.transition = owner;
				next.startPosition = state.position;

				state.addNext(next);
			}
	}

	@Override
	public String toString() {
		return new StringBuilder().append(getClass().getSimpleName())
				.append("(").append(sourceSymbol).append("->")
				.append(targetSymbol).append(")").toString();
	}
}
