/*
 * The base of a singly linked token chain. Each token holds its next link, and subclasses supply
 * duplication, the token's text and its whitespace flag.
 */
package com.velmetia.obf.token;

import java.io.Serializable;

public abstract class Token implements Serializable {
    private static final long serialVersionUID = 1L;

    private Token next;

    public Token getNext() {
        return this.next;
    }

    public void setNext(Token next) {
        this.next = next;
    }

    public abstract Token duplicate();

    public abstract String getStringRepresentation();

    public abstract boolean isAnyWhitespaces();
}
