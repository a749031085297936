/*
 * Text node that carries one boolean, fixed at construction and never changed afterwards.
 */
package com.velmetia.ast;

public class BooleanNode extends TextNode {
    private static final long serialVersionUID = 1L;
    
    public BooleanNode(boolean value) {
        super();
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }


    private final boolean value;
}
