/*
 * Special convention with no matching behaviour of its own: createMatcher always returns the
 * static EmptyComponent.INSTANCE and ignores the connection group.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.EmptyComponent;
import com.velmetia.obf.model.ConnectionGroup;

public class MultiLineConvention extends ContentConvention2 implements SpecialConvention {
    private static final long serialVersionUID = 1L;

    public MultiLineConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return EmptyComponent.INSTANCE;
	}
}
