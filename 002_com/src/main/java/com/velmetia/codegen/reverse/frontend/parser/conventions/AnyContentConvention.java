/*
 * Convention whose component is always the shared SignedNumberMatcher instance, whatever template
 * is passed.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.SignedNumberMatcher;
import com.velmetia.obf.ast.Template;

public class AnyContentConvention extends Convention {

	private static final long serialVersionUID = 1L;

	@Override
	public Component createComponent(Template template) {
		return SignedNumberMatcher.INSTANCE;
	}

}
