/*
 * OperationNode is an Entry holding an operation name, its symbol, a ContentConvention2 type and a
 * Variable operand. The two object references are one-way links whose setters report whether the
 * reference changed. The strings are assigned directly. removeYou nulls both references before the
 * base removal.
 */
package com.velmetia.obf.ast;

import com.velmetia.codegen.reverse.frontend.parser.conventions.ContentConvention2;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class OperationNode extends Entry {

    private static final long serialVersionUID = 1L;

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    private ContentConvention2 conventionType;

    /**
     * No back link is kept on the ContentConvention2 side; only this node records the reference.
     */
    public boolean setConventionType(ContentConvention2 conventionType) {
        boolean changed = false;

        if (this.conventionType != conventionType) {
            ContentConvention2 conventionTypedel = this.conventionType;
            this.conventionType = conventionType;
            changed = true;
        }
        return changed;
    }

    public ContentConvention2 getConventionType() {
        return this.conventionType;
    }

    private String operation;

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return this.operation;
    }

    private String symbol;

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return this.symbol;
    }

    private Variable operand;

    /**
     * Like setConventionType, this only swaps the reference and returns true when it differs.
     */
    public boolean setOperand(Variable operand) {
        boolean changed = false;

        if (this.operand != operand) {
            Variable operanddel = this.operand;
            this.operand = operand;
            changed = true;
        }
        return changed;
    }

    public Variable getOperand() {
        return this.operand;
    }

    @Override
    public void removeYou() {

        setConventionType((ContentConvention2) null);
        setOperand((Variable) null);
        super.removeYou();

    }

}
