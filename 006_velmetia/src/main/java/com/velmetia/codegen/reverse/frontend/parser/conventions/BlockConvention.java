package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.ClassMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class BlockConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;

    public BlockConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    // Builds a new ClassMatcher on the given connection group on every call.
	    return new ClassMatcher(connectionGroup);
	}
}
