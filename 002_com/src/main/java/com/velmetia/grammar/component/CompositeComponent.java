/*
 * Holds an ordered list of child components and recomputes its derived properties each time a
 * child is added. Subclasses decide nullability and minimum length. terminal is true only while
 * every child is a ParseResult. The automaton is a self-looping non-null char node linked to the
 * end node.
 */
package com.velmetia.grammar.component;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.NonNullCharSet;
import com.velmetia.grammar.matcher.EmptyMatcher;

import java.util.LinkedList;
import java.util.List;

public abstract class CompositeComponent extends StatefulOnlyComponent implements CharElement, ParseResult {

	private static final long serialVersionUID = 1L;

	protected final List<Component> components;

	protected boolean terminal;
	private boolean nullable;
	private int minLength;

	public CompositeComponent() {
		this.components = new LinkedList<Component>();
	}

	public void addComponent(Component c) {
		// EmptyMatcher children are dropped here, so they never affect the cached nullable,
		// minLength or terminal values.
		if (c instanceof EmptyMatcher) {
			return;
		}
		components.add(c);

		// All three values are recomputed on every add, so they reflect the whole list; before the
		// first add, terminal keeps its default of false.
		this.nullable = computeNullable();
		this.minLength = computeMinLength();
		this.terminal = computeTerminal();
	}

	protected abstract boolean computeNullable();

	protected abstract int computeMinLength();

	private boolean computeTerminal() {
		for (Component c : components) {
			if (!(c instanceof ParseResult)) {
				return false;
			}
		}
		return true;
	}

	public List<Component> getComponents() {
		return components;
	}

	@Override
	protected Node buildAutomaton() {
		Node loop = new Node(NonNullCharSet.getInstance());
		loop.addChild(loop);
		loop.addChild(EndNode.getInstance());
		return loop;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	@Override
	public int minLength() {
		return minLength;
	}
}
