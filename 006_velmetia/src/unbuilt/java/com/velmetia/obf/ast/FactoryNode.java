/*
 * Node whose factory is one static NodeFactoryProvider shared by all instances, so getFactory
 * returns null until setFactory has run. accept hands this node to the visitor's visit, and
 * copyAsBase returns a new blank node without copying any state.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.factory.NodeFactory;
import com.velmetia.obf.factory.NodeFactoryProvider;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class FactoryNode extends Node {


    private static final long serialVersionUID = 1L;
    private static NodeFactoryProvider factory;

    public static void setFactory(NodeFactoryProvider faca) {
        factory = faca;
    }

    @Override
    public NodeFactory<? extends Node> getFactory() {
        return factory;
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> v, T arg) {
        v.visit(this, arg);
    }

    public FactoryNode createBlank() {
        return new FactoryNode();
    }


    @Override
    public Node copyAsBase() {
        return createBlank();
    }

}
