/*
 * Content convention that always yields the shared IdentifierRule instance; it also exposes a
 * public DISABLED constant set to false.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.IdentifierRule;
import com.velmetia.obf.ast.Template;

public class IdentifierNameConvention extends Convention implements ContentConvention {

	private static final long serialVersionUID = 1L;
	public static final boolean DISABLED = false;

	@Override
	public Component createComponent(Template template) {
		return IdentifierRule.instance;
	}

}
