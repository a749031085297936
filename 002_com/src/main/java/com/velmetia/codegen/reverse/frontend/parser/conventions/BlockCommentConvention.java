/*
 * Content convention whose createComponent ignores the template and always returns the shared
 * BlockCommentMatcher instance.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.BlockCommentMatcher;
import com.velmetia.obf.ast.Template;

public class BlockCommentConvention extends Convention implements ContentConvention {

	private static final long serialVersionUID = 1L;

	@Override
	public Component createComponent(Template template) {
		return BlockCommentMatcher.INSTANCE;
	}

}
