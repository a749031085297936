/*
 * Special convention whose createMatcher returns the static LineCommentMatcher.INSTANCE on every
 * call, ignoring the connection group; the class keeps no state of its own.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.LineCommentMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class PathPrefixConvention extends ContentConvention2 implements SpecialConvention {
    private static final long serialVersionUID = 1L;

	public PathPrefixConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return LineCommentMatcher.INSTANCE;
	}
}
