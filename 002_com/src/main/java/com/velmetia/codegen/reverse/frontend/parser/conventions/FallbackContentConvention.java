/*
 * Convention whose component is always the shared NewlineRule instance; the template is unused.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.NewlineRule;
import com.velmetia.obf.ast.Template;

public class FallbackContentConvention extends Convention {

	private static final long serialVersionUID = 1L;

	@Override
	public Component createComponent(Template template) {
		return NewlineRule.instance;
	}

}
