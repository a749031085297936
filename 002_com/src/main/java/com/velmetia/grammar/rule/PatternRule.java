/*
 * Builds, once, the automaton for a variable definition. A matcher strategy is looked up from the
 * definition and its convention, and the strategy's automaton is reused. Without a strategy, a
 * self-looping non-null char node linked to the end node is used instead. toString shows the
 * definition's cache value followed by the parent's text.
 */
package com.velmetia.grammar.rule;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Variable;
import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.NonNullCharSet;
import com.velmetia.grammar.component.Component;
import com.velmetia.fragment.Fragment;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.obf.matcher.MatcherFactory;

import java.util.List;

public final class PatternRule extends FragmentSequence<Variable> {

	private static final long serialVersionUID = 1L;

	private Node automaton;

	public PatternRule(Variable elem, List<Fragment<?>> components, List<MacroInvocation> decorators) {
		super(elem, components, decorators);
	}

	@Override
	public Node getGrammar() {
		if (automaton == null) {
			Convention convention = getDefinition().getConvention();
			Component factory = MatcherFactory.findStrategy(getDefinition(), convention);
			// With no strategy found, a generic loop stands in for the whole pattern.
			if (factory == null) {
				Node loop = new Node(NonNullCharSet.getInstance());
				loop.addChild(loop);
				loop.addChild(EndNode.getInstance());
				automaton = loop;
			} else {
				// Keeps a reference to the strategy's node graph rather than a copy, so both share
				// the same nodes.
				automaton = factory.getAutomaton();
			}
		}
		return automaton;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("'");
		builder.append(getDefinition().getCache());
		builder.append("': ");
		builder.append(super.toString());
		return builder.toString();
	}
}
