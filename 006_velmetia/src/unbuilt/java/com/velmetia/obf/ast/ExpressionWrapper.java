/*
 * Wraps one Expressible in a node with an enabled flag, and keeps two-way links to a SetDirective
 * parent and an Assignment3 observer. setParent and setObserver clear the old partner before they
 * link and call the new one. copy yields an unlinked wrapper around a duplicated expression.
 * removeYou drops every link before the base Node teardown.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class ExpressionWrapper extends Node {
    private static final long serialVersionUID = 1L;

    private Expressible expression;

    private boolean enabled;

    private SetDirective parent;

    private Assignment3 observer;

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T data) {
        visitor.visit(this, data);
    }

    /**
     * The duplicated expression is both added as a child and stored in the field. Only the enabled
     * flag is carried over, so the copy has no parent or observer.
     */
    public ExpressionWrapper copy() {
        ExpressionWrapper wrapper = new ExpressionWrapper();
        Expressible expression = this.expression.duplicateExpression();
        wrapper.addChild((Node) expression);
        wrapper.setExpression(expression);
        wrapper.setEnabled(this.enabled);
        return wrapper;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(": ");
        // When no expression is set, the text after ": " is "null".
        builder.append(this.getExpression() == null ? null : this.getExpression().getLiteral3());
        return builder.toString();
    }

    public boolean setExpression(Expressible expression) {
        boolean changed = false;
        // The check is by identity, so it returns true only when a different reference is stored.
        // Only the field changes; the child list is left alone.
        if (this.expression != expression) {
            Expressible oldExpression = this.expression;
            this.expression = expression;
            changed = true;
        }

        return changed;
    }

    public Expressible getExpression() {
        return this.expression;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    // Keeps the link to the parent directive consistent on both sides.
    public boolean setParent(SetDirective parent) {
        boolean changed = false;
        // When the field already holds the argument, nothing is called and false is returned, so a
        // partner that calls back into this setter stops here.
        if (this.parent != parent) {
            SetDirective oldParent = this.parent;
            ExpressionWrapper self = this;
            if (this.parent != null) {
                // The field is cleared before the old parent is told, so a callback to
                // setParent(null) finds them equal and returns at once.
                this.parent = null;
                oldParent.setValue((ExpressionWrapper) null);
            }

            this.parent = parent;
            if (parent != null) {
                parent.setValue(this);
            }

            changed = true;
        }

        return changed;
    }

    public SetDirective getParent() {
        return this.parent;
    }

    public boolean setObserver(Assignment3 observer) {
        boolean changed = false;
        if (this.observer != observer) {
            Assignment3 oldObserver = this.observer;
            ExpressionWrapper self = this;
            // This follows setParent: clear the field first, detach the old observer, then hand
            // this wrapper to the new one.
            if (this.observer != null) {
                this.observer = null;
                oldObserver.setRule((ExpressionWrapper) null);
            }

            this.observer = observer;
            if (observer != null) {
                observer.setRule(this);
            }

            changed = true;
        }

        return changed;
    }

    public Assignment3 getObserver() {
        return this.observer;
    }

    @Override
    public void removeYou() {
        // The links are cleared before super.removeYou() runs, so no partner still points here
        // while the node is torn down.
        this.setExpression(null);
        this.setParent(null);
        this.setObserver((Assignment3) null);
        super.removeYou();
    }

    @Override
    public Node duplicate() {
        return copy();
    }
}
