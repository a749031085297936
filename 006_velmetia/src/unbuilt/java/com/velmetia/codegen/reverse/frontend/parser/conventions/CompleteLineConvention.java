/*
 * Content convention that builds a fresh LineComment matcher on each createMatcher call and passes
 * the given connection group into it; the convention itself holds no state.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.LineComment;
import com.velmetia.obf.model.ConnectionGroup;

public class CompleteLineConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;

    public CompleteLineConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return new LineComment(connectionGroup);
	}
}
