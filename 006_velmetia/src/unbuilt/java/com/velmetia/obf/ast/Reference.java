/*
 * Reference is a Node with no fields besides a static LoopMatcher, shared by every instance and
 * installed through setFactory. getFactory returns it, or null before it is set. copy returns a
 * new, empty Reference.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.factory.LoopMatcher;
import com.velmetia.obf.factory.NodeFactory;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class Reference extends Node {

    private static final long serialVersionUID = 1L;

    private static LoopMatcher factory;

    public static void setFactory(LoopMatcher factory) {
        Reference.factory = factory;
    }

    @Override
    public NodeFactory<? extends Node> getFactory() {
        return factory;
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {

        visitor.visit(this, cache);

    }

    public Reference copy() {
        return new Reference();
    }

    @Override
    public Node copyNode() {
        return copy();
    }

}
