package com.velmetia.obf.checks;

import org.eclipse.uml2.uml.NamedElement;

/**
 * Formats the displayed name of an element by running its rules in order, each appending its part.
 */
public class RuleSet {

	private final Rule[] rules;

	public RuleSet(Rule[] rules) {
		this.rules = rules;
	}

	public StringBuilder formatName(NamedElement element) {
		StringBuilder name = new StringBuilder();
		for (Rule rule : rules) {
			rule.format(element, name);
		}
		return name;
	}
}
