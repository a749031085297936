/*
 * Content convention whose createMatcher always returns the static EmptyMatcher.INSTANCE, whatever
 * connection group is passed; the class holds no state of its own.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.EmptyMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class EmptyContentConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;

    public EmptyContentConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
		return EmptyMatcher.INSTANCE;
	}
}
