/*
 * Condition is a Node linked one-to-one to a Rule, where it is the Rule's second, and to a
 * Conditional tail, where it is that Conditional's condition. Each setter updates the partner so
 * both sides agree. copy deep-copies only the rule; the tail is not carried over.
 */
package com.velmetia.obf.ast;

public class Condition extends Node {

    private static final long serialVersionUID = 1L;

    @Override
    public <T extends com.velmetia.obf.visitor.Visitable> void accept(com.velmetia.obf.visitor.Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    public Condition copy() {
        Condition result = new Condition();

        // The rule must be non-null here, because it is dereferenced to make the copy.
        Rule rule = this.rule.deepCopy();
        result.adopt(rule);
        result.setRule(rule);

        return result;
    }

    private Rule rule;

    /**
     * The field is nulled before the old Rule's setSecond(null), so the callback into
     * setRule(null) stops at once. The new Rule's setSecond(this) calls back setRule(rule), which
     * sees no change and returns false.
     */
    public boolean setRule(Rule rule) {
        boolean changed = false;

        if (this.rule != rule) {
            Rule ruledel = this.rule;
            if (this.rule != null) {
                this.rule = null;
                ruledel.setSecond((Condition) null);
            }
            this.rule = rule;
            if (rule != null) {
                rule.setSecond(this);
            }
            changed = true;
        }
        return changed;
    }

    public Rule getRule() {
        return this.rule;
    }

    private Conditional tail;

    /**
     * Unlike Assignment3, whose tail is a collection, a Conditional holds one Condition through
     * setCondition, so attaching here replaces any condition it had.
     */
    public boolean setTail(Conditional tail) {
        boolean changed = false;

        if (this.tail != tail) {
            Conditional taildel = this.tail;
            if (this.tail != null) {
                this.tail = null;
                taildel.setCondition((Condition) null);
            }
            this.tail = tail;
            if (tail != null) {
                tail.setCondition(this);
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

        setRule((Rule) null);
        setTail((Conditional) null);
        super.removeYou();

    }

    @Override
    public Node copyNode() {
        return copy();
    }

}
