/*
 * Mutable state that the fragments share as they execute in turn: a fixed literal buffer, the
 * current chain, a cursor, a matched flag and a stack of assumptions. The cursor names the last
 * element added, and fragments give it to new elements as their previous element. Fragments read
 * and replace these values one after another, so the order in which they run decides the outcome.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.binding.Assumption;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.parsetree.ParseElement;
import com.velmetia.obf.walker.Chain;

import java.util.Stack;

/**
 * Context during parsing.
 */
public class ParseContext {

    /**
     * The buffer may be null; LoopFragment checks for this before using it.
     */
    public ParseContext(LiteralElement buffer) {
        this.buffer = buffer;
    }

    public LiteralElement getBuffer() {
        return buffer;
    }

    public void setContext(Chain context) {
        this.context = context;
    }

    public Chain getContext() {
        return context;
    }

    public void setCursor(ParseElement cursor) {
        this.cursor = cursor;
    }

    public ParseElement getCursor() {
        return cursor;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public boolean isMatched() {
        return matched;
    }

    public Stack<Assumption> getStack() {
        return stack;
    }

    private ParseElement cursor;

    private final LiteralElement buffer;

    private boolean matched;

    /**
     * Created once and never replaced; fragments add to it through getStack.
     */
    private final Stack<Assumption> stack = new Stack<Assumption>();

    private Chain context;
}
