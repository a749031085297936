/*
 * Literal subclass adding nothing beyond its serial version field.
 */
package com.velmetia.obf.ast;

public class SimpleLiteral
    extends Literal {


    private static final long serialVersionUID = 1L;

}
