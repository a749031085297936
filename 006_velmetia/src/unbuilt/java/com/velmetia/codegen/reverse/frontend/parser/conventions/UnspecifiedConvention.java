/*
 * Convention without either marker interface; every createMatcher call returns the static
 * SpaceMatcher.INSTANCE, and the connection group argument is ignored.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.SpaceMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class UnspecifiedConvention extends ContentConvention2 {
    private static final long serialVersionUID = 1L;

    public UnspecifiedConvention() {
    }
    
	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return SpaceMatcher.INSTANCE;
	}
}
