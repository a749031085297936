/*
 * Special convention whose component is always the shared EmptyMatcher instance, whatever the
 * template.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.EmptyMatcher;
import com.velmetia.obf.ast.Template;

public class MultiLineConvention extends Convention implements SpecialConvention {

	private static final long serialVersionUID = 1L;

	@Override
	public Component createComponent(Template template) {
		return EmptyMatcher.INSTANCE;
	}

}
