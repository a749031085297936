/*
 * Content convention whose createMatcher always returns the static BlockComment.INSTANCE, ignoring
 * the connection group it is given; the class holds no state of its own.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.BlockComment;
import com.velmetia.obf.model.ConnectionGroup;

public class BlockCommentConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;

    public BlockCommentConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return BlockComment.INSTANCE;
	}
}
