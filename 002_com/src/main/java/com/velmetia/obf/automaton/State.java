/*
 * Automaton state with a 257-slot transition table indexed by character, a set of labels that each
 * pair a tree symbol with an index, and a relation set of incoming transitions. A
 * whitespace-target flag limits incoming transitions to whitespace-only ones. markWhitespaceTarget
 * checks the existing ones, and a veto listener given to the incoming set throws for any later
 * one. The package-private constructor builds the final state, which has no table and no labels.
 * copy duplicates an ordinary state and keeps transitions shared where the original shares them.
 */
package com.velmetia.obf.automaton;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class State {

	/**
	 * A label is shared between states; its states collection holds every state that addLabel
	 * attached it to.
	 */
	static class Label {
		private TreeNode symbol;

		private int index;

		private Collection<State> states;

		public Label(final TreeNode symbol, final int index) {
			this.symbol = symbol;
			this.index = index;
			states = new LinkedHashSet<State>();
		}

		public Collection<State> getStates() {
			return states;
		}

		public TreeNode getSymbol() {
			return symbol;
		}

		public int getIndex() {
			return index;
		}

		@Override
		public String toString() {
			// Text nodes show their escaped literal, or <eof> when the literal is null;
			// expressibles show their cached literal; anything else shows its hash code. The
			// result reads like TextNode('x'):3.
			final String literal;

			if (symbol instanceof TextNode) {
				final TextNode node = (TextNode) symbol;
				if (node.getLiteral() != null)
					literal = new StringBuilder().append("'")
							.append(com.velmetia.obf.constraints.TemplateUtil
									.escapeControlChars(node.getLiteral()))
							.append("'").toString();
				else
					literal = "<eof>";
			} else if (symbol instanceof Expressible)
				literal = ((Expressible) symbol).getCache().getLiteral();
			else
				literal = String.valueOf(symbol.hashCode());

			return new StringBuilder().append(symbol.getClass().getSimpleName())
					.append("(").append(literal).append("):")
					.append(index).toString();
		}
	}

	public boolean isWhitespaceTarget() {
		return whitespaceTarget;
	}

	public void markWhitespaceTarget() {
		// Throws before the flag is set if any incoming transition is not whitespace-only, so the
		// flag is never set on a state with mixed inputs.
		for (final Transition2 tr : getIncoming())
			if (!tr.isWhitespaceOnly())
				throw new IllegalStateException(
						"The state is already target of a non-whitespace transition!");

		whitespaceTarget = true;
	}

	public static final int MAX_CHARS = 257;

	/**
	 * outgoing transitions indexed by character, at most one per character
	 */
	Transition2[] transitions;

	/**
	 * Shared by all states; it numbers unnamed states and triggers a debug log on every thousandth
	 * state.
	 */
	private static int counter = 1;

	private final String name;

	private final Collection<Label> labels;

	private State original;

	/**
	 * a state may not be target of both a whitespace and a non-whitespace
	 * transition
	 */
	private boolean whitespaceTarget;

	public State(final String name) {
		final int c = counter++;
		if (c % 1000 == 0)
			com.velmetia.obf.constraints.LoggerRegistry
					.getInstance()
					.debug(StateMachine.class,
							new StringBuilder().append("State ").append(c)
									.append(" created!").toString());

		// A null name becomes Nr plus the counter value, such as Nr42.
		this.name = name != null ? name : new StringBuilder("Nr").append(c)
				.toString();
		labels = new LinkedHashSet<Label>();
		transitions = new Transition2[MAX_CHARS];
		finalState = false;
	}

	State() {
		this.name = "final";
		labels = null;
		finalState = true;
	}

	public State copy() {
		// The counter is bumped here and again in the constructor, so a copy uses two numbers:
		// with counter at 5 the name reads Nr5-copy of ..., and the constructor takes 6.
		final State s = new State(new StringBuilder("Nr").append(counter++)
				.append("-copy of ").append(name).toString());

		s.original = this;

		// Maps each original transition to its copy, so characters that share a transition in the
		// original also share one in the copy.
		final Map<Transition2, Transition2> transitionMap = new LinkedHashMap<Transition2, Transition2>();

		for (int i = 0; i < transitions.length; i++) {
			final Transition2 tr = transitions[i];
			if (tr != null) {
				Transition2 newTr = transitionMap.get(tr);
				if (newTr == null) {
					newTr = tr.copy(s);
					transitionMap.put(tr, newTr);
				}

				s.transitions[i] = newTr;
			}
		}

		// Labels are shared, not copied; each label now also lists the copy among its states.
		for (final Label l : labels)
			s.addLabel(l);

		return s;
	}

	public Collection<Label> getLabels() {
		return labels;
	}

	public List<Transition2> getTargets() {
		// The final state has no table and reports no targets. Otherwise the result is the
		// fixed-size Arrays.asList view of the table, null slots included.
		if (transitions != null)
			return Arrays.asList(transitions);
		else
			return Collections.emptyList();
	}

	public Transition2[] getTransitionTable() {
		return transitions;
	}

	static final com.velmetia.obf.meta.RelationDescriptor<State, Transition2> incomingListener = com.velmetia.obf.relations.RelationFactory
			.getInstance()
			.createRelation(State.class,
					"incoming",
					Transition2.class,
					"target",
					new com.velmetia.obf.listeners.VetoListener<State>() {

						public void checkIncoming(final State source,
								final PropertyChangeEvent evt)
								throws PropertyVetoException {
							// Vetoes a change when this state is a whitespace target and the new
							// value is a transition that is not whitespace-only.
							if (source.isWhitespaceTarget()
									&& evt.getNewValue() instanceof Transition2
									&& !((Transition2) evt.getNewValue())
											.isWhitespaceOnly())
								throw new PropertyVetoException(
										"only whitespaces allowed", evt);
						}

						@Override
						public void checkChange(final Object source,
								final PropertyChangeEvent evt)
								throws PropertyVetoException {
							checkIncoming((State) source, evt);
						}
					});

	private final com.velmetia.obf.collections.RelationSet<State, Transition2> incoming = (com.velmetia.obf.collections.RelationSet) new com.velmetia.obf.impl.RelationSetImpl(
			this, incomingListener);

	private final boolean finalState;

	public com.velmetia.obf.collections.RelationSet<State, Transition2> getIncoming() {
		return incoming;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		buf.append("State ");
		buf.append(name);
		buf.append("; ");
		buf.append(labels);
		buf.append("; ");
		return buf.toString();
	}

	public boolean addLabel(final Label label) {
		label.getStates().add(this);
		return getLabels().add(label);
	}

	public String getName() {
		return name;
	}

	public final boolean isFinalState() {
		return finalState;
	}
}
