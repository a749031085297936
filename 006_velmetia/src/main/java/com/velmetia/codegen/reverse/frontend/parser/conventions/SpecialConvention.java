package com.velmetia.codegen.reverse.frontend.parser.conventions;

/**
 * Carries no methods; classes here implement either this or ContentConvention, never both.
 */
public interface SpecialConvention {
    // this is just a marker interface
}
