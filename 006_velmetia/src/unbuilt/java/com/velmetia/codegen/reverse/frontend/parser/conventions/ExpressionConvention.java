/*
 * Content convention that builds a new OperatorMatcher on every createMatcher call and hands it
 * the given connection group; the convention keeps no state.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.OperatorMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class ExpressionConvention extends ContentConvention2 implements ContentConvention {
    private static final long serialVersionUID = 1L;

    public ExpressionConvention() {
    }
    
	@Override
	public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return new OperatorMatcher(connectionGroup);
	}
	
}
