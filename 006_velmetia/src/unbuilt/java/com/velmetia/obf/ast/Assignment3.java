/*
 * Assignment3 is a Node with three links: a body ExpressionWrapper, a Rule and a Conditional tail.
 * Each link is kept consistent on both sides. Every setter first detaches the old partner, then
 * tells the new partner to point back to this node. copy builds a new node holding copies of the
 * body and the rule, adopted as children, but leaves the tail unset. removeYou clears all three
 * links before the base class removes the node.
 */
package com.velmetia.obf.ast;

public class Assignment3 extends Node {

    private static final long serialVersionUID = 1L;

    @Override
    public <T extends com.velmetia.obf.visitor.Visitable> void accept(com.velmetia.obf.visitor.Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    /**
     * Both body and rule must be non-null here, because each is dereferenced to copy it. The copy
     * gets no tail, so it is not registered with any Conditional.
     */
    public Assignment3 copy() {
        Assignment3 result = new Assignment3();

        ExpressionWrapper body = this.body.copy();
        result.adopt(body);
        result.setBody(body);

        Rule rule = this.rule.deepCopy();
        result.adopt(rule);
        result.setRule(rule);

        return result;
    }

    private Rule rule;

    /**
     * The field is nulled before the old Rule's setFirst(null) runs, so that call's callback into
     * setRule(null) finds no change and stops. Likewise, the new Rule's setFirst(this) calls back
     * setRule(rule), which sees the same rule and returns false. The result is true only when the
     * link actually changed.
     */
    public boolean setRule(Rule rule) {
        boolean changed = false;

        if (this.rule != rule) {
            Rule ruledel = this.rule;
            if (this.rule != null) {
                this.rule = null;
                ruledel.setFirst((Assignment3) null);
            }
            this.rule = rule;
            if (rule != null) {
                rule.setFirst(this);
            }
            changed = true;
        }
        return changed;
    }

    public Rule getRule() {
        return this.rule;
    }

    private ExpressionWrapper body;

    public boolean setBody(ExpressionWrapper body) {
        boolean changed = false;

        if (this.body != body) {
            ExpressionWrapper bodydel = this.body;
            if (this.body != null) {
                this.body = null;
                bodydel.setObserver((Assignment3) null);
            }
            this.body = body;
            if (body != null) {
                body.setObserver(this);
            }
            changed = true;
        }
        return changed;
    }

    public ExpressionWrapper getBody() {
        return this.body;
    }

    private Conditional tail;

    /**
     * A Conditional can hold many assignments, so the tail side is updated through
     * removeAssignment and addAssignment rather than a single setter. Clearing this.tail first
     * keeps any callback from repeating the removal.
     */
    public boolean setTail(Conditional tail) {
        boolean changed = false;

        if (this.tail != tail) {
            Conditional taildel = this.tail;
            if (this.tail != null) {
                this.tail = null;
                taildel.removeAssignment(this);
            }
            this.tail = tail;
            if (tail != null) {
                tail.addAssignment(this);
            }
            changed = true;
        }
        return changed;
    }

    public Conditional getTail() {
        return this.tail;
    }

    @Override
    public void removeYou() {

        // All links are cut before the base removal, so no partner keeps a reference to a removed
        // node.
        setRule((Rule) null);
        setBody((ExpressionWrapper) null);
        setTail((Conditional) null);
        super.removeYou();

    }

    @Override
    public Node copyNode() {
        return copy();
    }

}
