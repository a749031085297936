/*
 * Terminal element that also acts as a Literal, with its text node held as the symbol. It keeps
 * its own length field starting at 0 instead of deriving the length from the value. The
 * constructor installs a FallbackContentConvention.
 */
package com.velmetia.obf.tree;

import com.velmetia.codegen.reverse.frontend.parser.conventions.FallbackContentConvention;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TextNode;

public class LiteralTerminalElement extends TerminalElement implements Literal {

    private int length = 0;

	public LiteralTerminalElement() {
		setConvention(new FallbackContentConvention());
	}

    
    /**
     * The copy takes the position, value and symbol, and its parent is set to the original. Its
     * length, target and constraint stay at their defaults, and its convention is the fresh one
     * from the constructor.
     */
    public LiteralTerminalElement copy2() {
		LiteralTerminalElement terminal = new LiteralTerminalElement();
		terminal.setPosition(getPosition());
		terminal.setParent(this);
		if (terminal != null && !equals(terminal)) {
			com.velmetia.obf.lattice.Value terminalValue = getValue();
			if (terminalValue != null) {
				terminal.setValue(terminalValue);
			}
		}
		if (terminal != null && !equals(terminal)) {
			TreeNode rule = getSymbol();	
			if (rule != null) {
				terminal.setSymbol(rule);
			}
		}
		return terminal;
	}

	@Override
	public TextNode getLiteralNode() {
		return (TextNode)getSymbol();
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	@Override
	public int length2() {
		return length;
	}
	
	@Override
	public TerminalElement copy() {
		return copy2();
	}
}
