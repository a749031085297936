/*
 * Placeholder is a Node with no state of its own. Its factory is a static field shared by every
 * instance and set through setFactory. getFactory returns null until then. copy returns a fresh,
 * empty Placeholder.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.factory.NodeFactory;
import com.velmetia.obf.factory.PlaceholderFactory;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class Placeholder extends Node {

    private static final long serialVersionUID = 1L;

    private static PlaceholderFactory factory;

    public static void setFactory(PlaceholderFactory factory) {
        Placeholder.factory = factory;
    }

    @Override
    public NodeFactory<? extends Node> getFactory() {
        return factory;
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    public Placeholder copy() {
        return new Placeholder();
    }

    @Override
    public Node copyNode() {
        return copy();
    }

}
