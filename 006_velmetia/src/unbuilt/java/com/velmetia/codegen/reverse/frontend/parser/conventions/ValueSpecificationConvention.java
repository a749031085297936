/*
 * Special convention that builds a new ScriptMatcher on each createMatcher call and passes it the
 * given connection group; the convention holds no fields beyond its serial id.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.matcher.ScriptMatcher;
import com.velmetia.obf.model.ConnectionGroup;

public class ValueSpecificationConvention extends ContentConvention2 implements SpecialConvention {
    private static final long serialVersionUID = 1L;

    public ValueSpecificationConvention() {
    }

	@Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
	    return new ScriptMatcher(connectionGroup);
	}
}
