package com.velmetia.obf.ast;

/**
 * Represents a logical literal value inside an AST - a "true" or "false".
 */
public class BooleanNode extends Literal {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Fixed at construction; a BooleanNode never changes its value.
	 */
	private final boolean value;
	
	public BooleanNode(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return (value);
	}
}
