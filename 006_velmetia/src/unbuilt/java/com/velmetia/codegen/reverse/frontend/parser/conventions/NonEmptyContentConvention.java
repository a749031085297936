/*
 * Content convention whose createMatcher returns the static AnyCharMatcher.INSTANCE on every call;
 * the connection group argument is not used and no state is kept.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.AnyCharMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class NonEmptyContentConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;

    public NonEmptyContentConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return AnyCharMatcher.INSTANCE;
	}
}
