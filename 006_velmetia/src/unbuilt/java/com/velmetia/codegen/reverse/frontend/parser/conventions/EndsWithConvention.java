/*
 * Special convention carrying a single string, which is set once in the constructor and read back
 * through getValue. The field is final, so the value cannot change after construction, and the
 * constructor does not reject null.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.model.ConnectionGroup;

public class EndsWithConvention extends ContentConvention2 implements SpecialConvention {
    private static final long serialVersionUID = 1L;

    private final String value;

    

    public EndsWithConvention(final String value) {
        super();
        this.value = value;
    }



    @Override
    public Component2 createMatcher(final ConnectionGroup connectionGroup) {
        throw new UnsupportedOperationException("TODO implement me");
    }



    public String getValue() {
        return this.value;
    }
    
    
}
