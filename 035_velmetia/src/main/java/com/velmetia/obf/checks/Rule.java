package com.velmetia.obf.checks;

import org.eclipse.uml2.uml.NamedElement;

/**
 * One rule of a {@link RuleSet}: adds its part of an element's displayed name.
 */
public abstract class Rule {

	/**
	 * Appends this rule's part for the element, or nothing where the rule does not apply.
	 */
	public abstract void format(NamedElement element, StringBuilder name);
}
