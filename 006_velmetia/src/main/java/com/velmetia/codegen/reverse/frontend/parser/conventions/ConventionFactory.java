/*
 * Declares one factory method that builds a convention from a Variable argument.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.ast.Variable;

public interface ConventionFactory {
    Convention createConvention(Variable methodCall);
}
