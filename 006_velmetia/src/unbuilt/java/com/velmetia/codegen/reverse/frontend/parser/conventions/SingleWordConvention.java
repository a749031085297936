/*
 * Content convention whose createMatcher returns the static NonSpaceMatcher.INSTANCE on every
 * call, whatever connection group is passed; it keeps no state of its own.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.NonSpaceMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class SingleWordConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;

    public SingleWordConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return NonSpaceMatcher.INSTANCE;
	}
}
