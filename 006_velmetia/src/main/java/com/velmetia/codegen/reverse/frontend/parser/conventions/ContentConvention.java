/*
 * Declares an empty marker interface that several convention classes implement alongside their
 * base class.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

public interface ContentConvention {
}
