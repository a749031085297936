/*
 * Chain element for a piece of literal text, with a start offset, an explicit length and an
 * inverted flag kept as plain fields.
 */
package com.velmetia.obf.tree;

import com.velmetia.ast.TextNode;
import com.velmetia.obf.constraints.TemplateUtil;

public class LiteralElement extends Element2 implements Literal {

	private int start;

    private int length;
    
    private boolean inverted;
	
	public void setStart(int start) {
		this.start = start;
	}
	
	public int getStart() {
		return start;
	}
	
	@Override
	public TextNode getLiteralNode() {
		return (TextNode)getSymbol();
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	/**
	 * Returns the stored length, which starts at 0 until setLength is called.
	 */
	public int length2() {
		return length;
	}
	
	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}
	
	public boolean isInverted() {
		return inverted;
	}

    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append(super.toString());
    	builder.append("'");
    	// Needs a symbol to be set, because the literal text is read through getLiteralNode.
    	builder.append(TemplateUtil.escapeControlChars(getLiteralNode().getLiteral()));
    	builder.append("'");
    	return builder.toString();
	}
    
}
