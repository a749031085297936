package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.model.ConnectionGroup;

public class JavaGenericsStringConvention extends ContentConvention2 implements SpecialConvention {
    private static final long serialVersionUID = 1L;

    public JavaGenericsStringConvention() {
    }

	// no matcher is provided for this convention
	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    // Callers receive null from this convention instead of a component and must handle that.
	    return null;
	}
}
