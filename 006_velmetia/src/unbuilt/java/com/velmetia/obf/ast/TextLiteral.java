/*
 * TextLiteral is a Node holding a text string and a multi-line flag. copy builds a fresh node with
 * both values set through their setters but with no children, and copyNode delegates to it.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class TextLiteral extends Node {

    private static final long serialVersionUID = 1L;

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    public TextLiteral copy() {
        TextLiteral result = new TextLiteral();
        result.setMultiLine(this.multiLine);
        // The String reference is shared, which is harmless because Java strings cannot be
        // changed.
        result.setText(this.text);
        return result;
    }

    private boolean multiLine;

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    public boolean isMultiLine() {
        return this.multiLine;
    }

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public Node copyNode() {
        return copy();
    }

}
