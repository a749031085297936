package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.WhitespaceMatcher;
import com.velmetia.obf.ast.Template;

public class BlockConvention extends Convention implements ContentConvention {
    private static final long serialVersionUID = 1L;

    public BlockConvention() {
    }

	@Override
    public Component createComponent(final Template template) {
	    // Builds a new matcher on the given template on every call.
	    return new WhitespaceMatcher(template);
	}
}
