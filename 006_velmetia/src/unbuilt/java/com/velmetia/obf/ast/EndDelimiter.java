/*
 * EndDelimiter is the Delimiter that parse builds for "end" instructions. It adds only visitor
 * dispatch.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class EndDelimiter extends Delimiter {

    private static final long serialVersionUID = 1L;

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

}
