/*
 * Content convention that always returns the shared BlankStopRule instance, whatever template is
 * given.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.BlankStopRule;
import com.velmetia.obf.ast.Template;

public class SingleWordConvention extends Convention implements ContentConvention {

	private static final long serialVersionUID = 1L;

	@Override
	public Component createComponent(Template template) {
		return BlankStopRule.instance;
	}

}
