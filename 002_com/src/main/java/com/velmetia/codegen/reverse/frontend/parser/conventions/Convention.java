package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.obf.ast.Template;

import java.io.Serializable;

/**
 * A content convention: the rule a variable's generated text follows (an identifier, a qualified
 * name, one of some words...). The reverse engine asks it for the component that matches such text.
 */
public abstract class Convention implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The component matching text that follows this convention in the given template.
	 */
	public abstract Component createComponent(Template template);

	/**
	 * Conventions of the same class are equivalent here; subclasses with settings compare those
	 * too.
	 */
	public boolean isEquivalentTo(Convention other) {
		return other != null && other.getClass() == getClass();
	}

	/**
	 * The settings of this convention as text, empty when it has none.
	 */
	public String describe() {
		return "";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + describe();
	}
}
