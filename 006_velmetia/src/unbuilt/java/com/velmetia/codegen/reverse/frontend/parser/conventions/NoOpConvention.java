/*
 * Implements neither marker interface; every createMatcher call returns the static
 * SignedIntegerMatcher.INSTANCE, whatever connection group is given.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.SignedIntegerMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class NoOpConvention extends ContentConvention2 {
    private static final long serialVersionUID = 1L;

    public NoOpConvention() {
    }
    
	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return SignedIntegerMatcher.INSTANCE;
	}
}
