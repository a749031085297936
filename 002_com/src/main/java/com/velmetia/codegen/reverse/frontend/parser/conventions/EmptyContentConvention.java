/*
 * Content convention mapped to the shared NeverMatcher instance; the template argument is not
 * consulted.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.NeverMatcher;
import com.velmetia.obf.ast.Template;

public class EmptyContentConvention extends Convention implements ContentConvention {

	private static final long serialVersionUID = 1L;

	@Override
	public Component createComponent(Template template) {
		return NeverMatcher.INSTANCE;
	}

}
