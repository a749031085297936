/*
 * Special convention that carries a suffix string, set once in the constructor and read through
 * getSuffix.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.obf.ast.Template;

public class EndsWithConvention extends Convention implements SpecialConvention {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and stored as given, so a null argument stays null.
	 */
	private final String suffix;

	public EndsWithConvention(String s) {
		this.suffix = s;
	}

	@Override
	public Component createComponent(Template template) {
		throw new UnsupportedOperationException("TODO implement me");
	}

	public String getSuffix() {
		return this.suffix;
	}

}
