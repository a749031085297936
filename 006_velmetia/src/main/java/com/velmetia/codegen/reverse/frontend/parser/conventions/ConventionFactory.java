package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.obf.ast.Variable;

public interface ConventionFactory {
    /**
     * Builds a newly configured convention for the given method call.
     */
    ContentConvention2 createConvention(Variable methodCall);
}
