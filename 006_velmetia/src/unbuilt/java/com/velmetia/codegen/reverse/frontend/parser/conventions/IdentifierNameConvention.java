/*
 * Content convention whose createMatcher always returns the static IdentifierMatcher.INSTANCE,
 * regardless of the connection group. It also exposes a public constant ENABLED, fixed at false,
 * for other code to read.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.IdentifierMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class IdentifierNameConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;

    public static final boolean ENABLED = false;

    public IdentifierNameConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return IdentifierMatcher.INSTANCE;
	}
}
