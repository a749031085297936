/*
 * A literal AST node of kind LITERAL holding one boolean. toText yields "true" or "false".
 * duplicate copies the value and the view into a new instance, and both copyExpressible and
 * createInstance return that duplicate.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class BooleanLiteral extends AbstractNode implements Kinded {

    private static final long serialVersionUID = 1L;

    public BooleanLiteral() {
    }

    public BooleanLiteral(boolean value) {
        setValue(value);
    }

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    @Override
    public Kind getKind() {
        return Kind.LITERAL;
    }

    /**
     * The value and view are assigned directly, not through setValue, so the copy shares the same
     * view reference.
     */
    public BooleanLiteral duplicate() {
        BooleanLiteral result = new BooleanLiteral();
        result.value = this.value;
        result.view = this.view;
        return result;
    }

    @Override
    public String toText() {
        return String.valueOf(isValue());
    }

    private boolean value;

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean isValue() {
        return this.value;
    }

    /**
     * This returns the boxed form of the same field that isValue returns.
     */
    @Override
    public Boolean getValue() {
        return this.value;
    }

    @Override
    public void removeYou() {

        super.removeYou();

    }

    @Override
    public Expressible copyExpressible() {
        return duplicate();
    }

    @Override
    public AbstractNode createInstance() {
        return duplicate();
    }

}
