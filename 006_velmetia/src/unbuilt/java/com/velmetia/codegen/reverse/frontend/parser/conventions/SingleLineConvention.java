/*
 * Content convention whose createMatcher returns the static LineWhitespaceMatcher.INSTANCE, the
 * same matcher QualifiedNameConvention uses when it has no separator; the connection group is
 * ignored.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.LineWhitespaceMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class SingleLineConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;

    public SingleLineConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return LineWhitespaceMatcher.INSTANCE;
	}
}
