package com.velmetia.ast;

/**
 * A text literal that is read as an instruction to the reverse engine rather than as plain text.
 */
public abstract class Instruction extends TextLiteral {

   private static final long serialVersionUID = 1L;

}
