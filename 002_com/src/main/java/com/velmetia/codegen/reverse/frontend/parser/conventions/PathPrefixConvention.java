/*
 * Special convention that always returns the shared SlashCommentMatcher instance, whatever
 * template is given.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.SlashCommentMatcher;
import com.velmetia.obf.ast.Template;

public class PathPrefixConvention extends Convention implements SpecialConvention {

	private static final long serialVersionUID = 1L;

	@Override
	public Component createComponent(Template template) {
		return SlashCommentMatcher.INSTANCE;
	}

}
